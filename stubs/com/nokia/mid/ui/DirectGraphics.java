// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws 16-bit
// ARGB 4444 pixel arrays (format 4444) by widening them to ARGB 8888 for Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Only format 4444 is used; manipulation (flips and turns) is not. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) * 17 : 255;
                rgb[row * width + col] = a << 24 | ((p >> 8) & 15) * 17 << 16
                        | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}

// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws 16-bit
// ARGB 4444 pixel arrays (format 4444) by widening them to ARGB 8888 for Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Only format 4444 is used; manipulation (flips and turns) is not. Clipped to the clip. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int w = x1 - x0;
        int[] rgb = new int[w * (y1 - y0)];
        for (int row = y0; row < y1; row++) {
            for (int col = x0; col < x1; col++) {
                int p = pixels[offset + (row - y) * scanlength + col - x] & 0xFFFF;
                int a = transparency ? (p >> 12) * 17 : 255;
                rgb[(row - y0) * w + col - x0] = a << 24 | ((p >> 8) & 15) * 17 << 16
                        | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        g.drawRGB(rgb, 0, w, x0, y0, w, y1 - y0, transparency);
    }
}

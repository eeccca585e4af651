import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Golfalot extends MIDlet {

    class GameCanvas extends FullCanvas implements Runnable {

        private volatile Thread thCanvas;
        private boolean gameReady;
        private int keyState;
        private int gameScale;
        private boolean clearScreen;

        private int nCurrentLevel;

        private int nTickFrames;

        private short[] scaleImage;


        /**
         * Starts a thread only when none is running, so repeated showNotify calls never run two
         * loops.
         */
        public synchronized void startThread() {
            if (thCanvas == null) {
                thCanvas = new Thread(this);
                thCanvas.start();
            }
        }

        /**
         * Clearing the field is the only stop signal; the volatile field is rechecked on each pass
         * of run.
         */
        public synchronized void stopThread() {
            thCanvas = null;
        }

        public void run() {
            while (thCanvas != null) {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
                if (!isShown()) {
                    if (nTickFrames == 3) {
                        clearScreen = true;
                    }
                }
                repaint();
                // Blocks until the queued paint finishes, so each frame waits for the last.
                serviceRepaints();
            }
        }

        public void hideNotify() {
            stopThread();
        }

        public void showNotify() {
            startThread();
            if (nTickFrames == 3) {
                clearScreen = true;
            }
        }

        public void paint(Graphics g) {
            if (gameReady) {
                drawFrame(g);
            }
        }

        public void keyRepeated(int keyCode) {
        }

        public void keyReleased(int keyCode) {
            // Any release clears every flag, even while another key is held.
            keyState = 0;
        }

        // maps raw key codes to the game's key bit flags
        public void keyPressed(int keyCode) {
            // Each press replaces keyState rather than OR-ing bits, and unlisted codes leave it
            // unchanged. Codes are ASCII ('*'=42, '4'=52); -3 and '4' both give 1.
            if (keyCode == 42)
                keyState = 64;
            if (keyCode == 35)
                keyState = 128;

            if (keyCode == -3 || keyCode == 52)
                keyState = 1;
            if (keyCode == -4 || keyCode == 54)
                keyState = 2;
            if (keyCode == -1 || keyCode == 50)
                keyState = 4;
            if (keyCode == -2 || keyCode == 56)
                keyState = 8;
            if (keyCode == -6)
                keyState = 16;
            if (keyCode == -7)
                keyState = 32;

            if (keyCode == 49)
                keyState = 256;
            if (keyCode == 51)
                keyState = 512;
            if (keyCode == 53)
                keyState = 1024;
            if (keyCode == -5)
                keyState = 1024;
        }
    }
}

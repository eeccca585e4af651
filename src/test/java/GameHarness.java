import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Golfalot once in MicroEmulator headless and drives GameCanvas instances frame by frame. */
public class GameHarness {
    static Golfalot midlet;
    static final Image screen;

    static {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "Golfalot"});
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletBridge.getCurrentMIDlet() == null
                || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null)
                && System.currentTimeMillis() < end) {
            sleep(50);
        }
        midlet = (Golfalot) MIDletBridge.getCurrentMIDlet();
        screen = Image.createImage(176, 208);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The canvas the MIDlet itself created and showed. */
    static Canvas shownCanvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    final Object canvas;

    /** A fresh GameCanvas on the MIDlet's record store; wipe empties the store first. */
    GameHarness(boolean wipe) throws Exception {
        if (wipe) {
            try {
                RecordStore.deleteRecordStore("golfalot");
            } catch (Exception e) {
            }
        }
        Class<?> cls = Class.forName("Golfalot$GameCanvas");
        Constructor<?> c = cls.getDeclaredConstructor(Golfalot.class);
        c.setAccessible(true);
        canvas = c.newInstance(midlet);
    }

    GameHarness(Object canvas) {
        this.canvas = canvas;
    }

    static Field field(String name) throws Exception {
        Field f = Class.forName("Golfalot$GameCanvas").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int i(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : Class.forName("Golfalot$GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(canvas, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** One frame through paint, as the game thread runs it. */
    void frame() throws Exception {
        call("paint", screen.getGraphics());
    }

    void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            frame();
        }
    }

    /** Presses each key (raw key codes) in turn: down, one frame, up. */
    void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            call("keyPressed", keyCode);
            frame();
            call("keyReleased", keyCode);
        }
    }

    /** Splash and title without waiting out their two seconds each; ends on the main menu. */
    void toMenu() throws Exception {
        for (int k = 0; k < 2; k++) {
            set("frameTimer2", (int) System.currentTimeMillis() - 3000);
            frame();
        }
        frames(2);
    }

    /** Runs frames until gameState has the value, at most n frames. */
    void until(int state, int n) throws Exception {
        for (int k = 0; k < n && i("gameState") != state; k++) {
            frame();
        }
    }

    /** From the main menu: the menu row, then New game on its screen, to the first hole's screen. */
    void newGame(int... menuPath) throws Exception {
        press(menuPath);
        until(11, 20);
    }

    int[][] strokes() throws Exception {
        return (int[][]) get("strokes");
    }

    int[][] balls() throws Exception {
        return (int[][]) get("players");
    }

    /** Puts the ball to play at (x, y) in whole units, as the game does after a shot. */
    void placeBall(int x, int y) throws Exception {
        int b = i("activeBall");
        balls()[b][1] = x << 16;
        balls()[b][3] = y << 16;
        call("updateCamera");
        set("aimAngle", (Integer) call("terrainAt", balls()[b][1], balls()[b][3]) << 16);
        balls()[b][5] = (Integer) call("getPixel", balls()[b][1], balls()[b][3]);
        call("chooseClub", b);
    }

    /** Shot setup, ready, then the swing meter stopped at the given power and accuracy values. */
    void swing(int maxPower, int power) throws Exception {
        press(FIRE);
        press(FIRE);
        press(FIRE);
        set("maxPower", maxPower);
        set("power", power);
        set("swingState", 4);
        frame();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}

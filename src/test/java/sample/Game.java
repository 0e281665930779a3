/*
 * Shared harness for every test class. start caches the canvas, the screen image and its Graphics
 * in static fields. After that, frames, tap, menu and toPlay advance the game synchronously on the
 * test thread. field and set reach private state by reflection, and pixel reads back what paint
 * drew.
 */
package sample;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, waits for the main menu,
 * then pauses the canvas's own loop so a test steps its frames: each frame is the loop's
 * updateState then paint, painted on a 128x128 image.
 */
final class Game {
    /**
     * Negative codes that the tests pass to keyPressed for the arrows, fire and the two soft keys.
     * Digit keys are passed as their character codes instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MainCanvas canvas;
    static Image screen;
    static Graphics g;
    /** The screen states the start went through, in order. */
    static String startStates = "";

    static synchronized void start() throws InterruptedException {
        // Later calls return at once, so every @Before can call start safely.
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] { "--propertiesjad", "src/main/jad/program.jad", "--appclassloader", "system",
                "sample.SampleMIDlet" });
        long end = System.currentTimeMillis() + 30000;
        // -2 matches no screen state, so the first state seen is always recorded.
        int last = -2;
        while (SampleMIDlet.canvas == null || SampleMIDlet.canvas.engine == null
                || MainCanvas.getScreenState() != 2) {
            if (MainCanvas.getScreenState() != last) {
                last = MainCanvas.getScreenState();
                startStates += last;
            }
            // Gives up after 30 seconds and reports the states seen; for example, "01" means the
            // logo never led to the menu.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu; states " + startStates);
            }
            Thread.sleep(5);
        }
        // The loop ends before it records the final state, so 2 is appended here, giving "012" for
        // a normal start.
        startStates += 2;
        canvas = SampleMIDlet.canvas;
        // After hideNotify, the 300 ms wait lets the canvas's loop come to rest before the test
        // drives frames itself.
        canvas.hideNotify();
        Thread.sleep(300);
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
        frames(2);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Every frame passes the same value, 75, so a test's frame counts never depend on the
            // clock.
            canvas.updateState(75);
            canvas.paint(g);
        }
    }

    /** A key pressed for one frame and released, then the frames that see both edges. */
    static void tap(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Back to the main menu, set up by its first frame. */
    static void menu() throws InterruptedException {
        start();
        MainCanvas.setScreenState((byte) 2);
        frames(1);
    }

    /** Frames, tapping any key on the level-name screen, until live play (screen 27). */
    static void toPlay() {
        // Stops after 100 frames. If play never starts, it returns without error and the caller's
        // assertions fail instead.
        for (int i = 0; i < 100 && MainCanvas.getScreenState() != 27; i++) {
            if (MainCanvas.getScreenState() == 31) {
                tap(SELECT);
            }
            frames(1);
        }
    }

    /** Reads or writes a field the game keeps private. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static GameLevel engine() {
        return canvas.engine;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}

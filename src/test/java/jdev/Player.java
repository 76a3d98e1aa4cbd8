package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts CatMID in the headless emulator, with the record store in memory, and plays it as a
 * person would: keys sent to the canvas, the screen read back from the canvas and the engine.
 */
class Player {

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the splash countdown. */
    static void start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "176", "208",
                "jdev.CatMID"});
        waitFor("the canvas", () -> current() instanceof GameCanvas);
        canvas = (GameCanvas) current();
    }

    /** Starts the MIDlet, cuts the splash short and waits for the title menu. */
    static void toTitle() throws Exception {
        if (canvas == null) {
            start();
        }
        waitFor("the splash", () -> canvas.state == GameCanvas.STATE_IDLE);
        key(GameCanvas.KEY_FIRE);
        waitFor("the title menu", () -> canvas.state == 100 && engine() != null && title());
    }

    static boolean title() {
        return canvas.state == 100 && list() != null;
    }

    static Displayable current() {
        return CatMID.app == null ? null : Display.getDisplay(CatMID.app).getCurrent();
    }

    static GameEngine engine() {
        return (GameEngine) get(canvas, "game");
    }

    static String[] list() {
        return (String[]) get(canvas, "textLines");
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A key pressed, held for a few frames and let go. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(120);
        canvas.keyReleased(code);
        Thread.sleep(150);
    }

    /** Picks item n of the list on screen, counting down from its first item. */
    static void choose(int n) throws Exception {
        waitFor("a list", () -> list() != null);
        for (int i = 0; i < n; i++) {
            key(GameCanvas.KEY_DOWN);
        }
        key(GameCanvas.KEY_FIRE);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}

package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
            waitFor("the splash", () -> canvas.state == GameCanvas.STATE_IDLE);
            key(GameCanvas.KEY_FIRE);
        } else if (current() instanceof Form && !(current() instanceof PaymentForm)) {
            // the name form after an endless game: cancel
            canvas.commandAction(new Command("", Command.CANCEL, 1), current());
        } else if (canvas.state == 101 && playing(engine())) {
            // ends the game left by the test before: the in-game menu's item 2
            key(GameCanvas.KEY_SOFT_RIGHT);
            choose(2);
        }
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

    static boolean playing(GameEngine g) {
        return g.register(0, 0, false) == 4 && g.pieceCells != null && !g.halted;
    }

    /** Starts a game from the title menu's item n and waits for a falling piece. */
    static GameEngine play(int item) throws Exception {
        toTitle();
        choose(item);
        GameEngine g = engine();
        waitFor("a falling piece", () -> playing(g));
        return g;
    }

    /** Waits for a five-cell piece that has fallen to row 3, dropping single cells. */
    static void fivePiece(GameEngine g) throws Exception {
        waitFor("a piece", () -> playing(g));
        while (g.pieceCells.length != 5) {
            drop(g);
        }
        waitFor("the piece at row 3", () -> g.pieceCells != null && g.pieceCells[0][1] >= 3);
    }

    /** Drops the falling piece and waits for the next one. */
    static void drop(GameEngine g) throws Exception {
        byte[][] piece = g.pieceCells;
        key(GameCanvas.KEY_DOWN);
        waitFor("the next piece", () -> playing(g) && g.pieceCells != piece);
    }

    /** Waits for the purchase form and answers it: confirm, or cancel. */
    static void answer(boolean confirm) throws Exception {
        waitFor("the purchase form", () -> current() instanceof PaymentForm);
        PaymentForm form = (PaymentForm) current();
        Command command = (Command) get(form, "okCommand");
        form.commandAction(confirm ? command : new Command("取消", Command.CANCEL, 1), form);
    }

    /** Fills the top row, so the falling piece ends the game. */
    static void fillTop(GameEngine g) {
        for (int x = 0; x < g.grid[0].length; x++) {
            g.grid[0][x] |= 0x8000;
        }
    }

    static boolean occupied(GameEngine g, int row, int x) {
        return (g.grid[row][x] >> 15 & 1) == 1;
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

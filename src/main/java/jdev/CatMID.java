package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start and shows it again on every resume.
 */
public class CatMID extends MIDlet {

    static CatMID app;
    private GameCanvas canvas;

    public CatMID() {
        app = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called from the title menu's exit once settings and the game are saved.
     */
    static void exitApp() {
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    /**
     * The game's key codes are the ones the emulated device sends already: negative codes for the
     * arrows, fire and soft keys, character codes for the digits.
     */
    static int minisoyoKeyConvert(int keyCode) {
        return keyCode;
    }
}

package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * This is the canvas that Player caught when the MIDlet started; every test reads and changes
     * it directly.
     */
    static GameCanvas canvas() {
        return jdev.Player.canvas;
    }

    @Test
    public void job08_continueLoadsTheSavedGameOrStartsANewOne() throws Exception {
        jdev.Player.toTitle();
        jdev.Player.choose(0);
        jdev.Player.waitFor("the no-save message", () -> jdev.Player.get(canvas(), "wrappedText") != null);
        assertEquals(canvas().getLine(canvas().strings[4], 2), ((String[]) jdev.Player.get(canvas(), "wrappedText"))[0]);
        jdev.Player.key(GameCanvas.KEY_FIRE);
        // After the message is confirmed the purchase form follows, and cancelling it returns to
        // the title.
        jdev.Player.answer(false);
        jdev.Player.waitFor("the title menu", jdev.Player::title);

        // an endless game left through the in-game menu's item 7, saved
        GameEngine g = jdev.Player.play(2);
        int phase = g.phase;
        // The settings and first score entry are changed before the save so that the load below
        // can be seen to bring them back.
        canvas().reverseRotation = true;
        canvas().reserveConfig[0] = 52;
        canvas().scoreNames[0] = "ABC";
        canvas().scoreValues[0] = 77;
        g.score = 500;
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        // Item 7 of the in-game menu returns to the title and first asks whether to save. The left
        // soft key answers that prompt.
        jdev.Player.choose(7);
        jdev.Player.waitFor("the save prompt", () -> jdev.Player.get(canvas(), "wrappedText") != null);
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("the title menu", jdev.Player::title);

        // The settings are reset and phase is moved one stage on, e.g. 5 becomes 0, so only a real
        // load can restore every value checked below.
        canvas().reverseRotation = false;
        canvas().reserveConfig[0] = GameCanvas.KEY_LEFT;
        canvas().scoreNames[0] = "";
        g.phase = (byte) ((phase + 1) % 6);
        jdev.Player.choose(0);
        jdev.Player.waitFor("the purchase form", () -> jdev.Player.current() instanceof PaymentForm);
        assertEquals(phase, g.phase);
        assertEquals(0, g.score);
        // Loading is expected to set lives to 6 - phase, e.g. 4 for phase 2, and score to 0 rather
        // than the 500 set before the save.
        assertEquals(6 - phase, g.lives);
        assertTrue(canvas().reverseRotation);
        assertEquals(52, canvas().reserveConfig[0]);
        assertEquals("ABC", canvas().scoreNames[0]);
        assertEquals(77, canvas().scoreValues[0]);
        jdev.Player.answer(false);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
        // The saved settings are set back to the defaults so later tests start from them.
        canvas().reverseRotation = false;
        canvas().reserveConfig[0] = GameCanvas.KEY_LEFT;
    }

    @Test
    public void job09_settingsEditKeysSoundAndRotation() throws Exception {
        jdev.Player.toTitle();
        jdev.Player.choose(4);
        jdev.Player.waitFor("the settings", () -> canvas().state == GameCanvas.STATE_SETTINGS);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        // In the settings, the right soft key starts editing the first key slot, the next key
        // pressed is stored, and a second right soft key ends the edit.
        jdev.Player.key('4');
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals('4', canvas().reserveConfig[0]);
        for (int i = 0; i < 4; i++) {
            jdev.Player.key(GameCanvas.KEY_DOWN);
        }
        // Four rows down is the sound row, and the right soft key turns sound off. The row below
        // it holds the rotation direction.
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        assertFalse(jdev.Player.engine().soundOn);
        jdev.Player.key(GameCanvas.KEY_DOWN);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        assertTrue(canvas().reverseRotation);
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("the title menu", jdev.Player::title);

        GameEngine g = jdev.Player.play(2);
        jdev.Player.fivePiece(g);
        int x = g.pieceCells[0][0];
        jdev.Player.key('4');
        assertEquals(x - 1, g.pieceCells[0][0]);
        int turn = g.currentTurn;
        jdev.Player.key(GameCanvas.KEY_UP);
        // Reversed rotation turns the piece back a quarter, so (turn + 3) % 4.
        assertEquals((turn + 3) % 4, g.currentTurn);
        canvas().reserveConfig[0] = GameCanvas.KEY_LEFT;
        canvas().reverseRotation = false;
        g.soundOn = true;
    }

    @Test
    public void job10_scoreTableShowsTenEntriesAndRightSoftKeyLeaves() throws Exception {
        jdev.Player.toTitle();
        for (int i = 0; i < 10; i++) {
            canvas().scoreNames[i] = "P" + i;
            canvas().scoreValues[i] = 100 - i;
        }
        jdev.Player.choose(5);
        jdev.Player.waitFor("the score table", () -> canvas().state == GameCanvas.STATE_HIGHSCORE);
        assertEquals(10, canvas().scoreCount);
        jdev.Player.key(GameCanvas.KEY_DOWN);
        jdev.Player.key(GameCanvas.KEY_UP);
        // Down then up must bring scrollOffset back to 0, the top of the table.
        assertEquals(0, ((Short) jdev.Player.get(canvas(), "scrollOffset")).intValue());
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
    }

    @Test
    public void job11_helpAndAboutShowTheirTextAndAConfirmKeyLeaves() throws Exception {
        jdev.Player.toTitle();
        jdev.Player.choose(6);
        jdev.Player.waitFor("the help", () -> canvas().state == GameCanvas.STATE_HELP);
        // The help screen holds two result sprites, and KEY_DOWN moves listCursor.
        assertEquals(2, ((Vector) jdev.Player.get(canvas(), "resultSprites")).size());
        jdev.Player.key(GameCanvas.KEY_DOWN);
        assertTrue((Integer) jdev.Player.get(canvas(), "listCursor") > 0);
        jdev.Player.key(GameCanvas.KEY_FIRE);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
        jdev.Player.choose(3);
        // About opens in STATE_PAUSE_MENU, where the right soft key returns to the title.
        jdev.Player.waitFor("the about text", () -> canvas().state == GameCanvas.STATE_PAUSE_MENU);
        jdev.Player.key(GameCanvas.KEY_DOWN);
        assertTrue((Integer) jdev.Player.get(canvas(), "listCursor") > 0);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
    }

    @Test
    public void job13_musicPlaysWhileSoundIsOnAndStopsWhenTurnedOff() throws Exception {
        GameEngine g = jdev.Player.play(2);
        jdev.Player.waitFor("the music", () -> g.player != null && g.player.getState() == Player.STARTED);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        // Item 1 of the in-game menu opens the same settings as the title menu, and its sound row
        // is again four rows down.
        jdev.Player.choose(1);
        jdev.Player.waitFor("the settings", () -> canvas().state == GameCanvas.STATE_SETTINGS);
        for (int i = 0; i < 4; i++) {
            jdev.Player.key(GameCanvas.KEY_DOWN);
        }
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("play", () -> canvas().state == 101);
        int frame = g.registers[0];
        // More than five frames must pass after play resumes before the player is checked, so the
        // music has had time to stop.
        jdev.Player.waitFor("the game to go on", () -> g.registers[0] > frame + 5);
        assertFalse(g.player.getState() == Player.STARTED);
        g.soundOn = true;
    }

    @Test
    public void job14_exitSavesAndEndsTheMidlet() throws Exception {
        jdev.Player.toTitle();
        GameEngine g = jdev.Player.engine();
        // as on a store with no saved game yet: the settings written at exit point at the new save
        g.gameSlot = -1;
        jdev.Player.choose(7);
        // The MIDlet context goes null once exitApp has called notifyDestroyed.
        jdev.Player.waitFor("the end", () -> MIDletBridge.getMIDletContext(CatMID.app) == null);
        int slot = g.gameSlot;
        assertTrue(slot > 0);
        // Reloading the settings must give back the same slot that exit saved.
        g.loadSettings();
        assertEquals(slot, g.gameSlot);
        assertTrue((Boolean) jdev.Player.get(canvas(), "finished"));
        // After exit, the grid is released while the renderer stays.
        assertNull(g.grid);
        assertNotNull(g.renderer);
    }
}

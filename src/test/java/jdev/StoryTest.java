/*
 * Plays the story game from the title: it waits for the stage animation, confirms the purchase
 * with Billing set to paid, and checks an empty bottom row. Forcing level 2 with a cleared total
 * of 100 and pressing down must clear into phase 1, which starts with one full bottom row and
 * level 0; from phase 5 the same steps end at the title with the game finished.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.Billing;

public class StoryTest {

    @Test
    public void storyGameClearsStagesOnTheThirdLevelUpAndEndsAfterPhaseFive() throws Exception {
        Player.toTitle();
        Player.choose(1);
        GameEngine g = Player.engine();
        Player.waitFor("the stage animation", () -> Player.canvas.loading && g.levelStarted);
        assertTrue(g.storyMode);
        assertEquals(0, g.phase);
        // Paid before the answer, so the confirm's charge succeeds and play goes on.
        Billing.setPaid(true);
        Player.answer(true);
        Player.waitFor("play", () -> Player.playing(g));
        for (int x = 0; x < 9; x++) {
            assertFalse(Player.occupied(g, 14, x));
        }

        // Levels count from 0, so from level 2 the next level-up is the third, which clears the
        // stage.
        g.level = 2;
        g.clearedTotal = 100;
        Player.key(GameCanvas.KEY_DOWN);
        // the stage starts with one row of filled cells
        Player.waitFor("stage 1", () -> g.phase == 1 && Player.playing(g) && Player.occupied(g, 14, 0));
        for (int x = 0; x < 9; x++) {
            assertTrue(Player.occupied(g, 14, x));
            assertFalse(Player.occupied(g, 13, x));
        }
        assertEquals(0, g.level);

        g.phase = 5;
        g.level = 2;
        g.clearedTotal = 100;
        Player.key(GameCanvas.KEY_DOWN);
        Player.waitFor("the title menu", Player::title);
        assertTrue(g.gameFinished);
    }
}

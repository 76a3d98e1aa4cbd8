package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashCountsDownAndAnyKeyBringsTheTitleMenu() throws Exception {
        Player.start();
        Player.waitFor("the countdown", () -> Player.canvas.state == GameCanvas.STATE_IDLE);
        int count = (Integer) Player.get(Player.canvas, "frameCounter");
        // The count is observed while the countdown is still running, between 2 and 9.
        assertTrue(count > 1 && count < 10);
        assertEquals("倒數 " + count, Player.canvas.formatString(
                Player.canvas.getLine(Player.canvas.strings[4], 0), new String[]{"" + count}));
        long pressed = System.currentTimeMillis();
        Player.key(GameCanvas.KEY_FIRE);
        Player.waitFor("the title menu", Player::title);
        assertTrue(System.currentTimeMillis() - pressed < 2000);
        assertEquals(8, Player.list().length);
        assertEquals("繼續遊戲", Player.list()[0]);
        assertEquals(2, ((java.util.Vector) Player.get(Player.canvas, "introSprites")).size());
    }
}

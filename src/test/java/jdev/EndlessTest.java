/*
 * Plays endless games, each started from title menu item 2, through the jdev.Player driver. Each
 * test checks what the engine and canvas hold after keys are sent: the empty 9 by 15 board and the
 * falling piece, moving, rotating, matching and levelling up, the name form and score table after
 * a game over, pausing, and the in-game menu. Player.play goes back to the title menu before it
 * starts each game. The driver is named in full because Player alone means the imported media
 * Player.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

public class EndlessTest {

    @Test
    public void endlessGameLoadsARandomStageWithAnEmptyBoardAndAFallingPiece() throws Exception {
        GameEngine g = jdev.Player.play(2);
        assertFalse(g.storyMode);
        // phase selects the stage, and endless mode picks one of the six at random, so only the
        // range 0 to 5 is checked.
        assertTrue(g.phase >= 0 && g.phase <= 5);
        for (int row = 0; row < 15; row++) {
            for (int x = 0; x < 9; x++) {
                assertFalse(jdev.Player.occupied(g, row, x));
            }
        }
        // Each pieceCells entry holds x, row and colour. Waiting for the first cell to pass row +
        // 1 shows that the piece falls with no key pressed.
        int row = g.pieceCells[0][1];
        jdev.Player.waitFor("the piece to fall", () -> g.pieceCells[0][1] > row + 1);
    }

    @Test
    public void playMovesRotatesDropsMatchesAndLevelsUp() throws Exception {
        GameEngine g = jdev.Player.play(2);
        // fivePiece drops single cells until a five-cell piece comes, then waits for it to reach
        // row 3.
        jdev.Player.fivePiece(g);
        int x = g.pieceCells[0][0];
        jdev.Player.key(GameCanvas.KEY_LEFT);
        assertEquals(x - 1, g.pieceCells[0][0]);
        jdev.Player.key(GameCanvas.KEY_RIGHT);
        assertEquals(x, g.pieceCells[0][0]);
        int turn = g.currentTurn;
        jdev.Player.key(GameCanvas.KEY_UP);
        // Up turns the piece one quarter forward, and currentTurn wraps from 3 back to 0.
        assertEquals((turn + 1) % 4, g.currentTurn);

        // Five cells of colour 0 land together and vanish; the preview piece comes next.
        for (byte[] cell : g.pieceCells) {
            // Index 2 is the colour, so setting all five cells to colour 0 makes one same-colour
            // group of five.
            cell[2] = 0;
        }
        // The preview reference is kept before the drop so the next piece can be compared with it.
        byte[][] preview = g.nextPieceBuf;
        jdev.Player.drop(g);
        assertTrue(g.score > 0);
        // Row 14 is the bottom row, and its centre column empties once the group has been removed.
        jdev.Player.waitFor("an empty board", () -> !jdev.Player.occupied(g, 14, 4));
        assertEquals(preview.length, g.pieceCells.length);
        for (int i = 0; i < preview.length; i++) {
            assertEquals(preview[i][2], g.pieceCells[i][2]);
        }

        // The first level-up pushes the board up a line.
        g.clearedTotal = 10;
        // With clearedTotal raised to 10, the next landing is expected to bring level 1.
        jdev.Player.drop(g);
        jdev.Player.waitFor("the level-up", () -> g.level == 1 && jdev.Player.playing(g));
        // The line pushed up from below fills all nine columns of row 14.
        for (int i = 0; i < 9; i++) {
            assertTrue(jdev.Player.occupied(g, 14, i));
        }

        // fillTop sets the occupied bit 0x8000 on every top-row cell, so the next piece ends the
        // game and the name form appears.
        jdev.Player.fillTop(g);
        jdev.Player.waitFor("the game over", () -> jdev.Player.current() instanceof Form);
        assertTrue(g.gameFinished);
    }

    @Test
    public void gameOverAsksForANameThenShowsTheScoreTable() throws Exception {
        GameEngine g = jdev.Player.play(2);
        g.score = 40;
        jdev.Player.fillTop(g);
        jdev.Player.waitFor("the name form", () -> jdev.Player.current() instanceof Form);
        Form form = (Form) jdev.Player.current();
        TextField name = (TextField) jdev.Player.get(jdev.Player.canvas, "nameField");
        // The name field takes at most five characters.
        assertEquals(5, name.getMaxSize());
        // An empty name is expected to be stored as the default name 玩家.
        name.setString("");
        jdev.Player.canvas.commandAction((Command) jdev.Player.get(jdev.Player.canvas, "okCommand"), form);
        jdev.Player.waitFor("the score table", () -> jdev.Player.current() == jdev.Player.canvas
                && jdev.Player.canvas.state == GameCanvas.STATE_HIGHSCORE);
        assertEquals("玩家", jdev.Player.canvas.scoreNames[0]);
        assertEquals(40, jdev.Player.canvas.scoreValues[0]);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
    }

    @Test
    public void leftSoftKeyPausesAndResumes() throws Exception {
        GameEngine g = jdev.Player.play(2);
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("the pause", () -> jdev.Player.canvas.state == 103);
        // While paused, the music is either never created or not started. registers[0] counts
        // frames, so it must not move over 300 ms.
        assertTrue(g.player == null || g.player.getState() != Player.STARTED);
        int frame = g.registers[0];
        Thread.sleep(300);
        assertEquals(frame, g.registers[0]);
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("play again", () -> jdev.Player.canvas.state == 101 && g.registers[0] > frame);
    }

    @Test
    public void inGameMenuCancelsBackToPlayAndEndsTheGame() throws Exception {
        GameEngine g = jdev.Player.play(2);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        jdev.Player.waitFor("the in-game menu", () -> jdev.Player.list() != null);
        // The in-game menu lists the lines of strings[1].
        assertArrayEquals(jdev.Player.canvas.splitLines(jdev.Player.canvas.strings[1]), jdev.Player.list());
        jdev.Player.key(GameCanvas.KEY_SOFT_LEFT);
        jdev.Player.waitFor("play", () -> jdev.Player.list() == null && jdev.Player.playing(g));
        int frame = g.registers[0];
        jdev.Player.waitFor("the game to go on", () -> g.registers[0] > frame);
        jdev.Player.key(GameCanvas.KEY_SOFT_RIGHT);
        // Item 2 of the in-game menu ends the game and returns to the title with no name form.
        jdev.Player.choose(2);
        jdev.Player.waitFor("the title menu", jdev.Player::title);
        assertFalse(jdev.Player.current() instanceof Form);
    }
}

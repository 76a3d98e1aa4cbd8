/*
 * Checks single engine and canvas rules directly on the objects of the MIDlet started at its
 * title. startAtTheTitle fetches the canvas and engine once for the class, and emptyBoard runs
 * before every test to reload stage 0 and zero the selection, merge count, score, flags and end
 * condition, so no test depends on another's board. The helpers write and read packed grid cells,
 * turn piece cells into order-free position sets, and draw shapes until a wanted type and rotation
 * comes up. The tests then cover flood fill, scoring, rotation, scripts, landing, pushing the
 * board up, the score table, save and load, text helpers, cursor moves and array streams.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on the engine and canvas of the started MIDlet at its title. */
public class RulesTest {

    static GameCanvas canvas;
    static GameEngine g;

    @BeforeClass
    public static void startAtTheTitle() throws Exception {
        Player.toTitle();
        canvas = Player.canvas;
        g = Player.engine();
    }

    @Before
    public void emptyBoard() {
        canvas.loadStage(0, g, false);
        g.selectedSet.removeAllElements();
        g.mergeCount = 0;
        g.score = 0;
        g.reverting = false;
        g.spawningFresh = false;
        g.freshPending = false;
        g.endCondition = 0;
        g.register(0, 4, true);
    }

    static void set(int row, int x, int colour) {
        // Sets bits 0 and 15 and puts the colour from bit 16 up; colour 2 gives 0x20000 | 0x8000 |
        // 1 = 0x28001.
        g.grid[row][x] = 1 | 0x8000 | colour << 16;
    }

    static int colour(int row, int x) {
        // The shift binds before the mask, so 0x28001 >> 16 = 2 and & 0xFF keeps 2.
        return g.grid[row][x] >> 16 & 0xFF;
    }

    /**
     * Each cell holds the column at index 0 and the row at index 1; as strings in a set, the
     * comparison ignores cell order.
     */
    static Set<String> cells(byte[][] piece, int dx, int dy) {
        Set<String> set = new HashSet<>();
        for (byte[] cell : piece) {
            set.add((cell[0] + dx) + "," + (cell[1] + dy));
        }
        return set;
    }

    /**
     * Calls generateShape until the engine reports the wanted type and rotation, and fails the
     * test after 10000 tries.
     */
    static byte[][] shape(int type, int rotation) {
        for (int i = 0; i < 10000; i++) {
            byte[][] shape = g.generateShape();
            if (g.currentType == type && g.currentRotation == rotation) {
                return shape;
            }
        }
        throw new AssertionError("no shape " + type + "/" + rotation);
    }

    @Test
    public void findCellsFloodFillsOneColourNeighbourhoodColumnAndSameColour() {
        set(14, 0, 0);
        set(14, 1, 0);
        set(13, 1, 0);
        set(12, 0, 0);
        set(13, 0, 1);
        // From (0, 14) three touching colour-0 cells count; the colour-1 cell at (13, 0) cuts off
        // (12, 0).
        assertEquals(3, g.findCells(0, 14, 0));
        g.recountCells();
        assertEquals(3, g.selectedSet.size());
        // Starting again from the same cell after recountCells is expected to find nothing.
        assertEquals(0, g.findCells(1, 14, 0));

        g.selectedSet.removeAllElements();
        assertEquals(5, g.findCells(1, 13, 5));
        g.selectedSet.removeAllElements();
        assertEquals(3, g.findCells(4, 12, 6));
        g.selectedSet.removeAllElements();
        // colour 0 is that of the cell below (0, 13): four cells of colour 0, then the base
        assertEquals(5, g.findCells(0, 13, 7));
        // The merge count is expected to be 3 after these calls.
        assertEquals(3, g.mergeCount);
    }

    @Test
    public void scoreGrowsWithTheGroupAndTheCombo() {
        g.mergeCount = 1;
        for (int x = 0; x < 6; x++) {
            set(14, x, 2);
        }
        g.findCells(0, 14, 2);
        g.recountCells();
        // Six colour-2 cells with a merge count of 1 score 8, while addColumn(0, 10) with the same
        // count scores 12.
        assertEquals(8, g.score);
        g.selectedSet.removeAllElements();
        g.score = 0;
        g.mergeCount = 1;
        g.addColumn(0, 10);
        assertEquals(12, g.score);
    }

    @Test
    public void rotateTurnsEveryShapeIntoItsNextRotation() {
        // Number of distinct rotations of types 0 to 4.
        int[] states = {2, 4, 1, 4, 2};
        for (int type = 0; type < 5; type++) {
            for (int r = 0; r < states[type]; r++) {
                emptyBoard();
                g.pieceCells = shape(type, r);
                g.activePieceType = (byte) type;
                g.currentTurn = (byte) r;
                for (byte[] cell : g.pieceCells) {
                    // Moves the piece six rows down so it has room to turn.
                    cell[1] += 6;
                }
                g.cursor.rotate(2, false);
                // The turn always advances modulo 4, but the cells must equal those of rotation (r
                // + 1) % states; for type 2, with one state, turn 0 becomes 1 while the cells stay
                // those of rotation 0.
                assertEquals((r + 1) % 4, g.currentTurn);
                assertEquals("type " + type + " turn " + r, cells(shape(type, (r + 1) % states[type]), 0, 6),
                        cells(g.pieceCells, 0, 0));
            }
        }
    }

    @Test
    public void blockedRotationKeepsTheTurnAndTheCells() {
        g.pieceCells = shape(3, 3);
        g.activePieceType = 3;
        g.currentTurn = 3;
        for (byte[] cell : g.pieceCells) {
            // Four columns left and six down, where the test expects the turn to be blocked.
            cell[0] -= 4;
            cell[1] += 6;
        }
        Set<String> before = cells(g.pieceCells, 0, 0);
        g.cursor.rotate(2, false);
        assertEquals(3, g.currentTurn);
        assertEquals(before, cells(g.pieceCells, 0, 0));
        // away from the wall the next rotation turns it from turn 3 into turn 0
        for (byte[] cell : g.pieceCells) {
            // Two columns back to the right gives a net offset of -4 + 2 = -2, which is why the
            // expected cells are shape(3, 0) shifted by -2 and 6.
            cell[0] += 2;
        }
        g.cursor.rotate(2, false);
        assertEquals(0, g.currentTurn);
        assertEquals(cells(shape(3, 0), -2, 6), cells(g.pieceCells, 0, 0));
    }

    @Test
    public void scriptMoveCursorTakesTheColumnAndTheRowFromTheirOwnBits() {
        // action 13: column in bits 10-15, row in bits 4-9
        g.runScript(new int[]{13 << 20 | 3 << 10 | 7 << 4}, 0, 0, 0, canvas.strings, null);
        assertEquals(3, g.cursor.state[0]);
        assertEquals(7, g.cursor.state[1]);
    }

    @Test
    public void landingWritesTheCellsMatchesGroupsAndTheTopEndsTheGame() {
        set(14, 1, 0);
        set(14, 2, 0);
        set(14, 6, 1);
        set(14, 7, 1);
        // Three cells on row 13 in columns 3 to 5, coloured 0, 0 and 1; the first move reaches row
        // 14 and the second cannot go lower, so the piece lands. Columns 1 to 4 then hold colour 0
        // and columns 5 to 7 colour 1, the two groups behind a merge count of 2.
        g.pieceCells = new byte[][]{{3, 13, 0}, {4, 13, 0}, {5, 13, 1}};
        g.cursor.move(0, 1, true);
        g.cursor.move(0, 1, true);
        assertTrue(Player.occupied(g, 14, 4));
        assertEquals(1, colour(14, 5));
        assertEquals(2, g.mergeCount);
        assertEquals(14, g.landingRow);
        assertEquals(8, g.register(0, 0, false));
        // After landing, the engine no longer holds a piece.
        assertNull(g.pieceCells);

        emptyBoard();
        g.pieceCells = new byte[][]{{4, 5, 3}};
        g.cursor.move(0, 1, true);
        // One step down moves the cell from row 5 to row 6 on an empty board.
        assertEquals(6, g.pieceCells[0][1]);
        set(0, 4, 2);
        g.cursor.move(0, 1, true);
        // A filled cell on row 0 when the piece moves sets end condition 2.
        assertEquals(2, g.endCondition);
        assertEquals(11, g.register(0, 0, false));
    }

    @Test
    public void pushBoardUpMovesEveryLineUpAndFillsTheBottomRow() {
        set(14, 3, 4);
        set(13, 3, 2);
        g.pushBoardUp();
        // Each line moves up by one, so colour 2 goes from row 13 to 12 and colour 4 from 14 to
        // 13.
        assertEquals(2, colour(12, 3));
        assertEquals(4, colour(13, 3));
        for (int x = 0; x < 9; x++) {
            assertTrue(Player.occupied(g, 14, x));
            // The new bottom row is full, and each cell differs in colour from the cell above it,
            // unless that cell is empty and the new colour is not 0.
            assertTrue(colour(14, x) != colour(13, x) || !Player.occupied(g, 13, x) && colour(14, x) != 0);
            if (x > 0) {
                assertTrue(colour(14, x) != colour(14, x - 1));
            }
        }
        set(0, 5, 1);
        g.pushBoardUp();
        // Pushing up with a cell on row 0 ends the game just as landing at the top does.
        assertEquals(2, g.endCondition);
    }

    @Test
    public void insertScoreKeepsTenEntriesFromHighToLow() throws Exception {
        // insertScore is private, so it is reached through reflection; it returns the index the
        // entry takes, as a byte.
        Method insert = GameCanvas.class.getDeclaredMethod("insertScore", int.class, String.class);
        insert.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            canvas.scoreNames[i] = "";
            canvas.scoreValues[i] = 0;
        }
        assertEquals((byte) 0, insert.invoke(canvas, 50, "a"));
        assertEquals((byte) 0, insert.invoke(canvas, 70, "b"));
        assertEquals((byte) 1, insert.invoke(canvas, 60, "c"));
        // An equal score goes ahead of the older one, so d with 70 takes index 0 before b.
        assertEquals((byte) 0, insert.invoke(canvas, 70, "d"));
        assertArrayEquals(new String[]{"d", "b", "c", "a", "", "", "", "", "", ""}, canvas.scoreNames);
        for (int i = 0; i < 6; i++) {
            insert.invoke(canvas, 40, "e");
        }
        // With six entries of 40 the table holds ten, so 10 ranks below all of them and gets -1.
        assertEquals((byte) -1, insert.invoke(canvas, 10, "f"));
        // 45 fits after d, b, c and a (70, 70, 60, 50) and takes index 4.
        assertEquals((byte) 4, insert.invoke(canvas, 45, "g"));
    }

    @Test
    public void saveAndSettingsComeBackAsWritten() {
        g.phase = 3;
        canvas.reverseRotation = true;
        canvas.reserveConfig[3] = '8';
        canvas.scoreNames[2] = "XY";
        canvas.scoreValues[2] = 123;
        // Game slot 0 stores the phase, rotation setting, reserved key and score table, and the
        // changes made below must be undone by loadGame.
        assertTrue(g.saveGame(0));
        g.phase = 0;
        canvas.reverseRotation = false;
        canvas.reserveConfig[3] = GameCanvas.KEY_DOWN;
        canvas.scoreNames[2] = "";
        assertTrue(g.loadGame(false, 1));
        assertEquals(3, g.phase);
        assertTrue(canvas.reverseRotation);
        assertEquals('8', canvas.reserveConfig[3]);
        assertEquals("XY", canvas.scoreNames[2]);
        assertEquals(123, canvas.scoreValues[2]);
        canvas.reverseRotation = false;
        canvas.reserveConfig[3] = GameCanvas.KEY_DOWN;
        g.halted = true;

        int slot = g.gameSlot;
        g.soundOn = false;
        // The settings round trip must bring back both the sound flag and the game slot set to -1
        // below.
        assertTrue(g.saveSettings());
        g.soundOn = true;
        g.gameSlot = -1;
        g.loadSettings();
        assertFalse(g.soundOn);
        assertEquals(slot, g.gameSlot);
        g.soundOn = true;
    }

    @Test
    public void textHelpersWrapSplitPickAndFormat() {
        // Wrapping at the width of "abc" breaks "abcde" into "abc" and "de", keeps the blank line
        // as "", and adds no entry for the final newline.
        int width = canvas.font.stringWidth("abc");
        assertArrayEquals(new String[]{"abc", "de", "", "f"}, canvas.wrapText("abcde\n\nf\n", width));
        // An empty line is not its own entry; its newline stays at the front of the next line.
        assertArrayEquals(new String[]{"a", "b", "\nc"}, canvas.splitLines("a\nb\n\nc"));
        // Line indexes count empty lines; an index past the end gives "".
        assertEquals("c", canvas.getLine("a\n\nc", 2));
        assertEquals("", canvas.getLine("a\nb", 5));
        // %0 and %1 take the array entries, %% gives one %, and %2, with no entry, gives nothing.
        assertEquals("7 of 9%", canvas.formatString("%0 of %1%%%2", new String[]{"7", "9"}));
    }

    @Test
    public void moveCursorWrapsOnlyWithTheWrapFlag() {
        // With a last argument of 6, down from 3 of 4 wraps to 0 and up from 0 wraps to 3; with 2,
        // down stays at 3, and left moves from 2 to 1 only with 1.
        assertEquals(0, GameCanvas.moveCursor(3, 4, GameCanvas.KEY_DOWN, 6));
        assertEquals(3, GameCanvas.moveCursor(3, 4, GameCanvas.KEY_DOWN, 2));
        assertEquals(3, GameCanvas.moveCursor(0, 4, GameCanvas.KEY_UP, 6));
        assertEquals(2, GameCanvas.moveCursor(2, 4, GameCanvas.KEY_LEFT, 6));
        assertEquals(1, GameCanvas.moveCursor(2, 4, GameCanvas.KEY_LEFT, 1));
    }

    @Test
    public void readArrayReadsWhatWriteArrayWrites() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last argument names the element type: 0 for strings, 1 for ints, 2 for shorts and 3
        // for bytes.
        canvas.writeArray(out, new String[]{"x", "yz"}, 0);
        canvas.writeArray(out, new int[]{-1, 70000}, 1);
        canvas.writeArray(out, new short[]{-2, 300}, 2);
        canvas.writeArray(out, null, 1);
        canvas.writeArray(out, new byte[]{5, -6}, 3);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[]{"x", "yz"}, (String[]) canvas.readArray(in, 0, 0));
        assertArrayEquals(new int[]{-1, 70000}, (int[]) canvas.readArray(in, 0, 1));
        assertArrayEquals(new short[]{-2, 300}, (short[]) canvas.readArray(in, 0, 2));
        // A null written with type 1 reads back as null, and the byte array after it still reads
        // correctly.
        assertNull(canvas.readArray(in, 0, 1));
        assertArrayEquals(new byte[]{5, -6}, (byte[]) canvas.readArray(in, 0, 3));
    }
}

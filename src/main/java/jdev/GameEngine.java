/*
 * Runs a falling-block colour-matching game on a grid of packed ints. In each cell, bit 15 marks
 * it occupied and bits 16-23 hold its colour. update() is a per-frame state machine keyed on byte
 * 0 of registers[1]: state 6 plays the stage intro and deals the first pieces, 4 forwards input, 8
 * removes the selected cells and queues the cells above them, 7 turns that queue or the preview
 * into the active piece and checks level-up, 9 pushes the board up a row, and 11 plays the end
 * animation. The match rules reached through findCells select cells and add to score, and paint()
 * redraws only the regions whose bits are set in mapDirty. Game progress and settings go to the
 * record store named by storeName through saveGame/loadGame and saveSettings/loadSettings, whose
 * field orders must match.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Core game engine. Holds the playfield grid, cell selection, shape generation,
 * turn progression, packed-value registers, save/load and the update() dispatcher.
 */
public class GameEngine {

    // ========== Fields ==========

    static final byte PHASE_START = 1;
    static final byte PHASE_IDLE = 0;
    static final byte PHASE_CLEAR = 9;
    /**
     * pushBoardUp treats this as the last row index and reads row 13 directly above it, so it
     * expects the grid's bottom row to be 14.
     */
    static final byte ROW_BOTTOM = 14;
    static final byte ROW_TOP = 13;
    static final byte PHASE_SHOW = 2;

    /** Type of the piece in play. */
    protected byte activePieceType;
    /** Number of merges since the current piece appeared. */
    protected byte mergeCount;
    protected boolean hardDropped;
    /** Cells removed by the last match. */
    protected byte[][] removedCells;
    /** End condition code (1, 2 or 3). */
    protected byte endCondition;
    /** Frame of the end-of-game animation. */
    private byte endAnimFrame;
    /** Player score. */
    protected int score;
    /** Type of the upcoming piece. */
    protected byte nextPieceType;
    /** Rotation of the upcoming piece. */
    protected byte nextPieceRotation;
    /** Rotation of the piece in play. */
    protected byte currentTurn;
    /** Lives remaining. */
    protected byte lives;
    /** Current level. */
    protected byte level;
    /** Cells of the ghost overlay. */
    protected byte[][] overlayCells;
    /**
     * Counts level-ups since the last reset. Outside story mode the second one triggers the unlock
     * wait in state 7, which sets it back to 0.
     */
    protected byte failures;
    /**
     * When true, state 4 hands input to the cursor and state 7 runs. When false, input goes to the
     * active sprites, and drawSprites paints those sprites too.
     */
    protected boolean playing;
    protected boolean levelStarted;
    /** Total cells eliminated since last level-up. */
    protected byte clearedTotal;
    protected boolean spawningFresh;
    /** Cells queued to fall after a match. */
    protected Vector fallingCells;
    /**
     * Set when play starts and cleared when state 7 deals a preview piece. While it or playing is
     * true, drawSprites paints the cursor.
     */
    protected boolean placed;
    protected boolean reverting;
    /**
     * Story mode keeps the phase order, replays the intro after reset and ends the game after
     * stage 5. Otherwise script stage changes pick a random phase and level-ups go through the
     * failures counter.
     */
    protected boolean storyMode;
    /** Current stage, also selects the background colour. */
    protected byte phase;
    /**
     * Scratch point that toScreen fills for occupied cells in drawBoard and for preview blocks, so
     * those draws allocate nothing per cell.
     */
    private short[] pointBuf;
    /** Full-screen clip rectangle. */
    protected short[] screenClip;
    /**
     * Set when the end animation for condition 2 or 3 finishes. reset clears it but resetTurn does
     * not.
     */
    public boolean gameFinished;
    /** Row the last piece landed on. */
    protected byte landingRow;
    protected boolean freshPending;
    /** Next piece preview cells. */
    protected byte[][] nextPieceBuf;

    static final byte EVENT_LEVEL_UP = 9;
    static final byte EVENT_DROP = 7;
    static final byte EVENT_MATCH = 8;
    static final byte EVENT_LOSE = 11;
    static final byte EVENT_WIN = 10;
    static final byte EVENT_START = 1;
    static final byte EVENT_PAUSE = 5;
    static final byte EVENT_NONE = 0;
    static final byte EVENT_MENU = 3;
    static final byte EVENT_RESUME = 2;
    static final byte EVENT_SAVE = 4;
    static final byte EVENT_TICK = 6;

    /** Type of the most recently generated shape. */
    protected byte currentType;

    static final byte KEY_FIRE = 10;
    static final byte KEY_UP = 9;
    static final byte KEY_LEFT = 6;
    static final byte KEY_RIGHT = 7;
    static final byte KEY_DOWN = 1;
    static final byte KEY_OK = 2;
    static final byte KEY_BACK = 12;
    static final byte KEY_SELECT = 3;
    static final byte PIECE_DEFAULT = 0;
    static final byte KEY_MENU = 5;
    static final byte KEY_NONE = -1;
    static final byte KEY_PAUSE = 4;
    static final byte KEY_STAR = 11;
    static final byte KEY_ACTION = 8;

    /** Rotation of the most recently generated shape. */
    protected byte currentRotation;
    /** 3x3 neighbourhood offsets (deltaX, deltaY). */
    byte[][] neighborOffsets;
    /**
     * While true, paint draws nothing. The next update that is not halted clears it inside the
     * renderer's stripe transition.
     */
    private boolean loading;
    public boolean allFree;
    /**
     * When true, update returns after only the music check. The constructor starts halted, and
     * newGame or a successful loadGame clears it.
     */
    public boolean halted;
    /**
     * Gates playMusic. It is stored as the first field of the settings record.
     */
    public boolean soundOn = true;
    /** Repaint region flags. */
    protected byte mapDirty;
    /** Currently active piece cells. */
    protected byte[][] pieceCells;
    /**
     * Cells linked by the flood-fill expansions of the last findCells call. The other rules return
     * the set size instead.
     */
    int selectedCount;
    /**
     * Cells chosen by the match rules and consumed by state 8. State 7 empties it when a preview
     * piece is dealt.
     */
    public Vector selectedSet;
    protected short[] imageRefs;

    /** Reference to the rendering canvas. */
    protected GameCanvas renderer;
    /** Sprites in paint order. */
    protected Vector pieceVisuals;
    /**
     * Tile width and height, copied from layout[10] and layout[11] by startLevel. toWorld scales
     * by them when half is false.
     */
    protected byte[] tileSize;
    /**
     * Last node of the linked selection, so addCell can append without walking the list.
     */
    Cell chainTail;
    /**
     * Stage layout bytes. [0] is the layout kind; [1..5] are the bit shifts for cell field slots
     * 0-4. [6] and [7] are the x and y steps per column, [9] and [8] the x and y steps per row,
     * and [10] and [11] the tile width and height.
     */
    protected byte[] layout;
    /**
     * Tile sprites. A cell field value v is drawn with tiles[2v - 2], so value 0 draws nothing.
     */
    protected short[] tiles;
    /**
     * MIDI player for the current track. playMusic replaces it when a different id is requested.
     */
    Player player;
    /** Record id of the saved game, or -1. */
    int gameSlot;
    /** 4-direction (N/S/E/W) lookup table. */
    static byte[][] fourDirTable = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /** Frame counter and two packed register words. */
    protected int[] registers;
    private int[] scratchBuf;
    /**
     * Entry 0 is the behaviour stream of the loaded stage. notifyBoard runs it, and runScript
     * compares against it by identity.
     */
    protected int[][] levelScripts;
    /** The 2D playfield grid. Each int packs flags and colour by bit offsets. */
    protected int[][] grid;
    /**
     * Bit mask for each cell field slot 0-4, paired with the shift in layout[slot + 1]. A zero
     * mask disables the slot.
     */
    protected int[] masks;
    /**
     * Per-stage byte arrays indexed by the stage number held in register 2. slotValue reads and
     * writes them.
     */
    private byte[][] stageSlots;
    /**
     * Row 1 maps sprite slots to animation sequence ids: 0 cursor, 1-3 blocks by phase, 4 preview
     * blocks, 6 clear effect, 7 centre overlay, and 8-10 end animations.
     */
    protected byte[][] spriteIds;
    /** Record id of the settings record. */
    int settingsSlot;
    /**
     * Track id currently loaded in player.
     */
    int musicId;
    /** Clip rectangle of the playfield. */
    private short[] fieldClip;
    /** View state: screen point, visible range, offset, extents, grid size. */
    protected short[] view;
    /**
     * Last fill colour chosen by drawBackground. Phases above 5 keep the previous one.
     */
    int bgColor;
    /** Sprites active besides the cursor. */
    protected Vector activeRestored;
    /**
     * While this is 1, update asks playMusic for track 1 on every frame.
     */
    protected byte musicMode = 1;
    private Player sparePlayer;
    /**
     * The sprite driven by input in state 4. It is also written into the saved game.
     */
    protected Piece cursor;
    private Random random;
    /**
     * First node of the linked selection built by the flood fill. findCells clears it before each
     * search.
     */
    Cell chainHead;
    /**
     * Entry 0 holds the text lines that the level script's show-text actions index into.
     */
    protected String[][] levelStrings;
    protected String caption;
    public static String resourcePrefix = "";
    /**
     * Name of the record store that holds both the settings record and the saved game.
     */
    private String storeName = "game";

    // ========== Constructor ==========

    public GameEngine(GameCanvas canvas, int slotCount) {
        tileSize = new byte[]{24, 24};
        // 127 sets all seven region bits 0x01-0x40, so the first paint draws every region.
        mapDirty = 127;
        // update stays idle until newGame or loadGame clears halted.
        halted = true;
        allFree = false;
        scratchBuf = new int[32];
        registers = new int[3];
        random = new Random();
        loading = false;
        phase = 0;
        playing = true;
        selectedSet = new Vector();
        fallingCells = new Vector();
        // 14 gives a special-piece threshold of 78 in generateShape.
        landingRow = 14;
        mergeCount = 0;
        // The on-screen counter is 6 - lives, so it starts at 0.
        lives = 6;
        failures = 0;
        clearedTotal = 0;
        level = 0;
        endCondition = 0;
        bgColor = 0;
        musicId = 0;
        // The offsets include (0, 0), so collectAdjacent also picks the base cell when it is
        // occupied.
        neighborOffsets = new byte[][]{{-1, -1}, {-1, 0}, {0, -1}, {0, 0}, {-1, 1}, {1, -1}, {0, 1}, {1, 0}, {1, 1}};
        settingsSlot = 1;
        // -1 means no saved game yet. saveGame then adds a record and keeps its id here.
        gameSlot = -1;

        this.renderer = canvas;
        view = new short[12];
        spriteIds = new byte[2][];
        screenClip = new short[4];
        screenClip[0] = 0;
        screenClip[1] = 0;
        screenClip[2] = GameCanvas.screenWidth;
        screenClip[3] = GameCanvas.screenHeight;
        fieldClip = new short[4];
        // The field clip is inset 6 px on the left, 4 px at the top, 53 px on the right and 5 px
        // at the bottom.
        fieldClip[0] = 6;
        fieldClip[1] = 4;
        fieldClip[2] = (short) (GameCanvas.screenWidth - 53);
        fieldClip[3] = (short) (GameCanvas.screenHeight - 5);
        stageSlots = new byte[slotCount][];
        activeRestored = new Vector();
        pieceVisuals = new Vector();
        cursor = new Piece(this, 0, 0);
        // Each active-piece block is [x, y, colour]. Five rows fit the largest shape.
        pieceCells = new byte[5][3];
        pointBuf = new short[3];
        // Seeding with the clock gives a different piece sequence on each launch.
        random.setSeed(System.currentTimeMillis());

        // Reads the stored sound flag and record ids before anything else uses the store.
        loadSettings();

        RecordManager rm = new RecordManager();
        // A value above 2 in record 1 marks everything unlocked. The same check is repeated in
        // countSaves and update.
        int savedLevel = rm.readRecord(1);
        rm.closeStore();
        if (savedLevel > 2) {
            PaymentForm.isAllFree = true;
        } else {
            PaymentForm.isAllFree = false;
        }
    }

    // ========== Board operations ==========

    /** Fill every row from startRow down with random colours unlike the left and upper neighbour. */
    void randomizeColors(int startRow) {
        // The outer grid index is the line, 0 at the top and 14 at the bottom, and the inner index
        // runs along it. startRow must be at least 1 because the line above is read.
        for (int row = startRow; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                grid[row][col] &= ~0x8000;
                grid[row][col] |= 0x8000;

                // The colour starts at 0 and is redrawn from 0-4 only while it equals the left or
                // upper neighbour, so 0 is kept whenever neither neighbour is 0. For example, left
                // 2 and upper 0 forces redraws until the value is 1, 3 or 4.
                int _colour = 0;
                if (col > 0) {
                    while (((grid[row][col - 1] >> 16) & 0xFF) == _colour
                            || ((grid[row - 1][col] >> 16) & 0xFF) == _colour) {
                         _colour = nextRandom(5);
                    }
                } else {
                    // The first cell of a line has no left neighbour, so only the cell above is
                    // compared.
                    while (((grid[row - 1][col] >> 16) & 0xFF) == _colour) {
                         _colour = nextRandom(5);
                    }
                }
                // The old colour bits are cleared before the new colour is OR-ed into bits 16-23.
                grid[row][col] &= ~0xFF0000;
                grid[row][col] |= _colour << 16;
            }
        }
    }

    /**
     * Dispatch to one of the matching strategies based on rule type:
     *   5 = 3x3 neighbourhood, 6 = column below, 7 = same colour as the cell below; else flood-fill.
     *
     * @return count of selected cells
     */
    int findCells(int baseCol, int baseRow, int ruleType) {
        // The linked selection and its count are reset on every call, but selectedSet is not.
        // Rules 5-7 therefore score against whatever it already holds.
        chainHead = null;
        chainTail = null;
        selectedCount = 0;

        // Any rule other than 5, 6 or 7 is passed to floodFill as the colour to match.
        switch (ruleType) {
        case 5:
            selectedCount = collectAdjacent(baseCol, baseRow);
            return selectedCount;

        case 6:
            selectedCount = addColumn(baseCol, baseRow);
            return selectedCount;

        case 7:
            selectedCount = collectSameColor(baseCol, baseRow);
            return selectedCount;

        default:
            // A base already in selectedSet returns the freshly reset count of 0 and starts no
            // fill.
            if (selectedSet.size() != 0) {
                for (int i = 0; i < selectedSet.size(); i++) {
                    Cell _dup = (Cell) selectedSet.elementAt(i);
                    if ((baseCol == _dup.col) && (baseRow == _dup.row)) {
                        // Cell already selected
                        return selectedCount;
                    }
                }
            }
            // The fill's result is the number of cells it linked, held in selectedCount.
            // recountCells later moves those cells into selectedSet.
            floodFill(new Cell((byte) baseCol, (byte) baseRow), ruleType);
            return selectedCount;
        }
    }

    /** Clear selection flags + color overlay on all blocks. */
    void clearFlags() {
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                // Clears the occupied bit, then bits 16-27, dropping the colour and the four bits
                // above it. Bits 0-14 and 28-31 are kept.
                grid[row][col] &= ~0x8000;
                grid[row][col] &= 0xF000FFFF;
            }
        }
    }

    /** Select the column from baseRow downwards and add its score. */
    int addColumn(int baseCol, int baseRow) {
        // Every row from baseRow to the bottom is added, occupied or not. For example, baseRow 10
        // adds rows 10-14, five cells.
        for (int row = baseRow; row < grid.length; row++) {
            Cell c = new Cell((byte) baseCol, (byte) row);
            selectedSet.addElement(c);
        }
        mergeCount++;
        // Score grows with set size and with this piece's merge count. Five cells on the first
        // merge add (5 - 2) * 2 * 1 = 6, and on the second merge 12. Sets of under two cells add
        // nothing.
        int comboValue = (selectedSet.size() - 2) * 2 * mergeCount;
        if (comboValue < 0) {
            comboValue = 0;
        }
        score += comboValue;
        return selectedSet.size();
    }

    /** Draw the sprite of the given sprite slot centred on the screen. */
    void drawPiece(Graphics g, int frame, int part, int index) {
        // The slot is looked up in spriteIds[1], and only the first frame group of that sequence
        // is drawn. paint uses slots 9, 10 and 8 for end conditions 1, 2 and 3.
        byte _seq = spriteIds[1][index];
        int[][] _frames = renderer.animFrames[_seq];
        renderer.drawSpriteGroup(
            g,
            _frames[0],
            GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
            frame, part,
            screenClip
        );
    }

    /** Draw sprite slot 7 centred on the screen. */
    void renderNextPiece(Graphics g, int frame, int part) {
        // drawBackground draws slot 7 at the screen centre, and drawSprites draws it before the
        // cursor.
        byte _overlaySeq = spriteIds[1][7];
        int[][] _frames = renderer.animFrames[_overlaySeq];
        renderer.drawSpriteGroup(
            g,
            _frames[0],
            GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
            frame, part,
            screenClip
        );
    }

    /** Select every occupied cell whose colour matches the cell below the base, plus the base. */
    int collectSameColor(int baseCol, int baseRow) {
        // The reference colour is that of the cell below the base. On the bottom row there is no
        // such cell, so the loop adds nothing and only the base is added.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                if (((grid[row][col] >> 15) & 1) != 0 && baseRow < grid.length - 1
                        && ((grid[baseRow + 1][baseCol] >> 16) & 0xFF) == ((grid[row][col] >> 16) & 0xFF)) {
                    selectedSet.addElement(new Cell((byte) col, (byte) row));
                }
            }
        }
        // The base is added whether or not it is occupied or matches.
        selectedSet.addElement(new Cell((byte) baseCol, (byte) baseRow));
        mergeCount++;
        // Scoring is the same as in addColumn.
        int comboValue = (selectedSet.size() - 2) * 2 * mergeCount;
        if (comboValue < 0) {
            comboValue = 0;
        }
        score += comboValue;
        return selectedSet.size();
    }

    /** Rebuild the active-piece sprite at the first cell of the active piece. */
    void refreshPieceOverlay() {
        if (pieceCells != null) {
            // The previous active sprites are dropped, so this overlay is the only active sprite
            // until another state adds one.
            activeRestored.removeAllElements();
            Piece _overlay = new Piece(this, 0, 0);

            // Piece sprite depends on the stage
            int pieceSlot = 1;
            // Phases 0-1 use slot 1, 2-3 use slot 2, and 4 and up use slot 3. drawBoard picks the
            // block frames the same way.
            if (phase > 1 && phase < 4) {
                pieceSlot = 2;
            } else if (phase > 3) {
                pieceSlot = 3;
            }
            byte _pieceSeq = spriteIds[1][pieceSlot];
            int[][] _pieceFrames = renderer.animFrames[_pieceSeq];
            int _pieceMode = renderer.animDefaultDelays[_pieceSeq];

            // The sprite sits at the first block of the active piece, read as [x, y] from
            // pieceCells[0].
            _overlay.init(
                pieceCells[0][0], pieceCells[0][1],
                _pieceFrames, _pieceMode,
                0, null
            );

            activeRestored.addElement(_overlay);
            // Appending here skips the sort order. update rebuilds pieceVisuals in order whenever
            // mapDirty is set.
            pieceVisuals.addElement(_overlay);
        }
    }

    /** Move occupied blocks one row up and refill the bottom row with random colours. */
    void pushBoardUp() {
        // Rows are scanned top down, so each row is copied up before the row below overwrites it.
        // An empty cell is not copied, so the cell above it keeps its old contents.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                if (((grid[row][col] >> 15) & 1) != 0) {
                    // An occupied cell on row 0 cannot rise. The game ends with condition 2 and
                    // state 11, and the rows already scanned stay shifted.
                    if (row <= 0) {
                        // Top reached: board-full end state
                        endCondition = 2;
                        register(0, 11, true);
                        return;
                    }
                    grid[row - 1][col] &= ~0x8000;
                    grid[row - 1][col] |= 0x8000;
                    int _promoted = (grid[row][col] >> 16) & 0xFF;
                    grid[row - 1][col] &= ~0xFF0000;
                    grid[row - 1][col] |= _promoted << 16;
                }
            }
        }

        // The bottom row is emptied first so no old colour bits survive the refill.
        for (int col = 0; col < grid[0].length; col++) {
            grid[ROW_BOTTOM][col] &= ~0x8000;
            grid[ROW_BOTTOM][col] &= ~0xFF0000;
        }

        for (int col = 0; col < grid[0].length; col++) {
            // Every bottom cell becomes occupied. Its colour is chosen as in randomizeColors,
            // against the left neighbour and row 13, which now holds the old bottom row.
            grid[ROW_BOTTOM][col] |= 0x8000;

            int _colour = 0;
            if (col > 0) {
                while (((grid[ROW_BOTTOM][col - 1] >> 16) & 0xFF) == _colour
                        || ((grid[13][col] >> 16) & 0xFF) == _colour) {
                     _colour = nextRandom(5);
                }
            } else {
                while (((grid[13][col] >> 16) & 0xFF) == _colour) {
                     _colour = nextRandom(5);
                }
            }
            grid[ROW_BOTTOM][col] |= _colour << 16;
        }
    }

    /** Copy the linked selection into the selection set and add its score. */
    public void recountCells() {
        // Moves the flood-fill chain into selectedSet; the nodes keep their next links.
        for (Cell _node = chainHead; _node != null; _node = _node.next) {
            selectedSet.addElement(_node);
        }

        byte _count = (byte) selectedSet.size();
        // Fewer than two cells are scored as three, so a single cell still adds 2 * mergeCount.
        // Five cells with mergeCount 2 add 12. mergeCount is not advanced here.
        if (_count < 2) {
            _count = 3;
        }

        score += (_count - 2) * 2 * mergeCount;
    }

    /**
     * Generate a random piece: picks rotation and type, then per-block colours.
     * Types 0-4 are five-block shapes, 5-7 single special cells.
     */
    byte[][] generateShape() {
        // Rotation is drawn from 0-3. Two-state shapes fold it to 0 or 1, and the cross always
        // uses 0.
        currentRotation = (byte) nextRandom(4);

        // The threshold is 50 + 2 x landingRow. With landingRow 14 it is 78, so 22% of pieces
        // draw their type from 0-7 instead of 0-4, and about 8% are special. From landingRow 25
        // up, no special piece appears.
        byte _tRand = (byte) (100 - (50 - (landingRow * 2)));

        byte _areaRand = (byte) nextRandom(100);
        int _typeMax = 0;

        int _blockCount = 5;
        // A draw at or above the threshold widens the type range from 0-4 to 0-7. Only 5-7 are
        // special, so a widened draw gives a special piece three times in eight.
        if (_areaRand >= _tRand) {
            _typeMax = 3;
        }

        currentType = (byte) nextRandom(5 + _typeMax);

        if (currentType > 4) {
            // Special types are a single cell
            _blockCount = 1;
        }

        // Each block is [x, y, colour]. x places shapes around column 4, and y is relative to the
        // spawn row.
        byte[][] result = new byte[_blockCount][3];

        switch (currentType) {
        // Straight bar, 2 rotation states
        case 0: {
            // Even rotations give a horizontal bar on x 2-6; odd rotations give a vertical bar on
            // x 4 from y 2 to -2.
            if ((currentRotation % 2) == 0) {
                currentRotation = 0;
                for (int i = 0; i < 5; i++) {
                    result[i][0] = (byte) (2 + i);
                    result[i][1] = 0;
                }
                break;
            }
            currentRotation = 1;
            for (int i = 0; i < 5; i++) {
                result[i][0] = 4;
                result[i][1] = (byte) (2 - i);
            }
            break;
        }

        case 1: {
            // Rotations 0 and 1 use these arrays as they are; rotations 2 and 3 are built from
            // them.
            byte[][] _compVert = {{3, 1, 0}, {4, 1, 0}, {5, 1, 0}, {4, 0, 0}, {4, -1, 0}};
            byte[][] _compHorz = {{5, 1, 0}, {5, 0, 0}, {5, -1, 0}, {4, 0, 0}, {3, 0, 0}};

            switch (currentRotation) {
            case 0: result = _compVert; break;
            case 1: result = _compHorz; break;

            // Rotation 2 flips rotation 0 vertically: a bar on y -1 over x 5, 4 and 3, then blocks
            // (4, 0) and (4, 1).
            case 2: {
                for (int i = 0; i < 3; i++) {
                    result[i][0] = _compVert[2 - i][0];
                    result[i][1] = (byte) (_compVert[3][1] - 1);
                }
                result[3][0] = _compVert[3][0];
                result[3][1] = _compVert[3][1];
                result[4][0] = _compVert[3][0];
                result[4][1] = (byte) (_compVert[3][1] + 1);
                break;
            }

            // Rotation 3 mirrors rotation 1: a column on x 3 over y -1 to 1, then blocks (4, 0)
            // and (5, 0).
            case 3: {
                for (int i = 0; i < 3; i++) {
                    result[i][0] = (byte) (_compHorz[3][0] - 1);
                    result[i][1] = _compHorz[2 - i][1];
                }
                result[3][0] = _compHorz[3][0];
                result[3][1] = _compHorz[3][1];
                result[4][0] = (byte) (_compHorz[3][0] + 1);
                result[4][1] = _compHorz[3][1];
                break;
            }
            default:
                break;
            }
            break;
        }

        // Cross
        case 2: {
            // The cross is symmetric, so its rotation is forced to 0.
            currentRotation = 0;
            for (int i = 0; i < 3; i++) {
                result[i][0] = (byte) (i + 3);
                result[i][1] = 0;
            }
            result[3][0] = 4;
            result[3][1] = -1;
            result[4][0] = 4;
            result[4][1] = 1;
            break;
        }

        case 3: {
            // A four-block bar with one block beside it. Rotations 2 and 3 are built from these
            // two arrays.
            byte[][] _compX = {{3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0}, {4, -1, 0}};
            byte[][] _compY = {{4, 1, 0}, {4, 0, 0}, {4, -1, 0}, {4, -2, 0}, {3, 0, 0}};

            switch (currentRotation) {
            case 0: result = _compX; break;
            case 1: result = _compY; break;

            // Rotation 2 gives the bar on x 5 down to 2 at y 0, with the extra block at (4, 1),
            // below the bar instead of above it.
            case 2: {
                for (int i = 0; i < 4; i++) {
                    result[i][0] = (byte) (_compX[3 - i][0] - 1);
                    result[i][1] = _compX[3 - i][1];
                }
                result[4][0] = _compX[4][0];
                result[4][1] = (byte) -_compX[4][1];
                break;
            }

            // Rotation 3 gives a column on x 4 from y -1 to 2, with the extra block at (5, 0).
            case 3: {
                for (int i = 0; i < 4; i++) {
                    result[i][0] = _compY[3 - i][0];
                    result[i][1] = (byte) (_compY[3 - i][1] + 1);
                }
                result[4][0] = (byte) (_compX[1][0] + 1);
                result[4][1] = _compX[1][1];
                break;
            }
            default:
                break;
            }
            break;
        }

        // Stair shape, 2 rotation states
        case 4: {
            byte[][] _stairA = {{3, -1, 0}, {4, -1, 0}, {4, 0, 0}, {4, 1, 0}, {5, 1, 0}};
            byte[][] _stairB = {{3, 1, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {5, -1, 0}};

            // Rotations fold to two states, as for the straight bar.
            if ((currentRotation % 2) == 0) {
                currentRotation = 0;
                result = _stairA;
                break;
            }
            currentRotation = 1;
            result = _stairB;
            break;
        }

        // Special pieces are one block at (4, 0) whose colour field carries the type, 5-7. The
        // preview uses that value to pick frame groups 5-7.
        case 5: {
            result[0][0] = 4;
            result[0][1] = 0;
            result[0][2] = 5;
            break;
        }

        case 6: {
            result[0][0] = 4;
            result[0][1] = 0;
            result[0][2] = 6;
            break;
        }

        case 7: {
            result[0][0] = 4;
            result[0][1] = 0;
            result[0][2] = 7;
            break;
        }
        default:
            break;
        }

        // Random block colours for five-block shapes
        if (currentType < 5) {
            // Only five-block shapes get colours 0-4. The literal arrays are rebuilt on each call,
            // so writing colours into them affects only this piece.
            for (int i = 0; i < 5; i++) {
                result[i][2] = (byte) nextRandom(5);
            }
            return result;
        }

        return result;
    }

    // ========== Rendering ==========

    /** Fill the rectangle with the stage colour and draw the centre sprite. */
    void drawBackground(Graphics g, int x, int y, int w, int h) {
        // Phases 0-5 each pick a fill colour; any other phase keeps the last one in bgColor.
        switch (phase) {
        case 0: bgColor = 8196405; break;
        case 1: bgColor = 16523; break;
        case 2: bgColor = 997516; break;
        case 3: bgColor = 9326627; break;
        case 4: bgColor = 1994282; break;
        case 5: bgColor = 7670273; break;
        default: break;
        }
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);

        // The slot-7 overlay is drawn at the screen centre, whatever rectangle was filled, using
        // the frame counter in registers[0] as its frame.
        renderNextPiece(g, registers[0], -1);
    }

    /** Paint all occupied blocks, and tiles of empty cells when flag 0x40 is set. */
    void drawBoard(Graphics g) {
        int pieceSlot = 1;
        if (phase > 1 && phase < 4) {
            pieceSlot = 2;
        } else if (phase > 3) {
            pieceSlot = 3;
        }
        byte _pieceSeq = spriteIds[1][pieceSlot];
        int[][] _pieceFrames = renderer.animFrames[_pieceSeq];

        // Occupied cells draw the block frame group chosen by their colour. Empty cells draw their
        // stage tile only when mapDirty has bit 0x40.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                if (((grid[row][col] >> 15) & 1) != 0) {
                    int _sym = (grid[row][col] >> 16) & 0xFF;
                    toScreen(col, row, pointBuf, false);

                    // view[6] and view[7] are the scroll offset set by centerView.
                    int _screenX = pointBuf[0] + view[6];
                    int _screenY = pointBuf[1] + view[7];
                    renderer.drawSpriteGroup(
                        g, _pieceFrames[_sym],
                        _screenX, _screenY,
                        registers[0], -1, screenClip
                    );
                } else if ((mapDirty & 0x40) != 0) {
                    // A field value v maps to tiles[2v - 2]. For example, v = 3 draws tiles[4],
                    // while v = 0 or a value past the array draws nothing.
                    int _tileIdx = ((grid[row][col] >> layout[1]) & masks[0]) * 2;
                    short[] _scrPt = new short[2];
                    toScreen(col, row, _scrPt, false);
                    int _sx = _scrPt[0] + view[6];
                    int _sy = _scrPt[1] + view[7];
                    if ((_tileIdx > 0) && (_tileIdx <= tiles.length)) {
                        renderer.drawSprite(g, tiles[_tileIdx - 2], _sx, _sy, fieldClip, 0);
                    }
                }
            }
        }
    }

    /** Paint the tiles under the overlay cells that are not occupied. */
    void drawGhost(Graphics g) {
        if (overlayCells != null) {
            for (int i = 0; i < overlayCells.length; i++) {
                // Only overlay cells on a grid row and not occupied are repainted, using the same
                // tile lookup as drawBoard.
                if ((overlayCells[i][1] >= 0) && (overlayCells[i][1] < grid.length)
                        && ((grid[overlayCells[i][1]][overlayCells[i][0]] >> 15) & 1) != 1) {
                    int _oSym = ((grid[overlayCells[i][1]][overlayCells[i][0]] >> layout[1]) & masks[0]) * 2;
                    short[] _oScr = new short[2];
                    toScreen(overlayCells[i][0], overlayCells[i][1], _oScr, false);
                    int _oSx = _oScr[0] + view[6];
                    int _oSy = _oScr[1] + view[7];
                    if ((_oSym > 0) && (_oSym <= tiles.length)) {
                        renderer.drawSprite(g, tiles[_oSym - 2], _oSx, _oSy, fieldClip, 0);
                    }
                }
            }
            return;
        }
    }

    /** Select the occupied cells of the 3x3 neighbourhood and add their score. */
    int collectAdjacent(int baseCol, int baseRow) {
        // Cells off the grid are skipped by inBounds, so at most nine cells are added.
        for (int dir = 0; dir < neighborOffsets.length; dir++) {
            int _nx = baseCol + neighborOffsets[dir][0];
            int _ny = baseRow + neighborOffsets[dir][1];

            if (inBounds(_nx, _ny) && ((grid[_ny][_nx] >> 15) & 1) != 0) {
                selectedSet.addElement(new Cell((byte) _nx, (byte) _ny));
            }
        }

        mergeCount++;
        // Six cells on a first merge score (6 - 2) * 2 * 1 = 8.
        int comboValue = (selectedSet.size() - 2) * 2 * mergeCount;
        if (comboValue < 0) {
            comboValue = 0;
        }
        score += comboValue;
        return selectedSet.size();
    }

    /** Recursively flood-fill same-color neighbours, recording each in the linked selection. */
    void floodFill(Cell seed, int _fillColor) {
        // The seed is checked only for occupancy, not colour. Neighbours matching _fillColor are
        // linked in the order left, right, down, up, and each is recursed from. The seed joins the
        // chain only when a matching neighbour expands back into it, so a lone cell links nothing.
        // Recursion depth can reach the size of the matching region.
        if (((grid[seed.row][seed.col] >> 15) & 1) != 0) {
            if (expandLeft(seed, _fillColor) != null) {
                floodFill(new Cell((byte) (seed.col - 1), seed.row), _fillColor);
            }
            if (expandRight(seed, _fillColor) != null) {
                floodFill(new Cell((byte) (seed.col + 1), seed.row), _fillColor);
            }
            if (expandDown(seed, _fillColor) != null) {
                floodFill(new Cell(seed.col, (byte) (seed.row + 1)), _fillColor);
            }
            if (expandUp(seed, _fillColor) != null) {
                floodFill(new Cell(seed.col, (byte) (seed.row - 1)), _fillColor);
            }
        }
    }

    /** Expand fill to the cell below when conditions hold, else null. */
    Cell expandDown(Cell src, int _fillColor) {
        // All four expand methods share one test: the neighbour is on the grid, occupied, of
        // colour _fillColor and not already linked. The already-linked check is what ends the
        // recursion.
        if ((src.row < (grid.length - 1)) && ((((grid[src.row + 1][src.col] >> 15) & 1) != 0)
                && ((_fillColor == ((grid[src.row + 1][src.col] >> 16) & 0xFF))
                    && !containsCell(src.col, (byte) (src.row + 1))))) {
            Cell _down = new Cell(src.col, (byte) (src.row + 1));
            addCell(_down);
            // selectedCount counts linked cells and is the value findCells returns for a fill.
            selectedCount++;
            return _down;
        }
        return null;
    }

    /** Expand fill to the left neighbour when conditions hold, else null. */
    Cell expandLeft(Cell src, int _fillColor) {
        if ((src.col > 0) && ((((grid[src.row][src.col - 1] >> 15) & 1) != 0)
                && ((_fillColor == ((grid[src.row][src.col - 1] >> 16) & 0xFF))
                    && !containsCell((byte) (src.col - 1), src.row)))) {
            Cell _left = new Cell((byte) (src.col - 1), src.row);
            addCell(_left);
            selectedCount++;
            return _left;
        }
        return null;
    }

    /** Expand fill to the right neighbour when conditions hold, else null. */
    Cell expandRight(Cell src, int _fillColor) {
        if ((src.col < (grid[0].length - 1)) && ((((grid[src.row][src.col + 1] >> 15) & 1) != 0)
                && ((_fillColor == ((grid[src.row][src.col + 1] >> 16) & 0xFF))
                    && !containsCell((byte) (src.col + 1), src.row)))) {
            Cell _right = new Cell((byte) (src.col + 1), src.row);
            addCell(_right);
            selectedCount++;
            return _right;
        }
        return null;
    }

    /** Expand fill to the cell above when conditions hold, else null. */
    Cell expandUp(Cell src, int _fillColor) {
        if ((src.row > 0) && ((((grid[src.row - 1][src.col] >> 15) & 1) != 0)
                && ((_fillColor == ((grid[src.row - 1][src.col] >> 16) & 0xFF))
                    && !containsCell(src.col, (byte) (src.row - 1))))) {
            Cell _up = new Cell(src.col, (byte) (src.row - 1));
            addCell(_up);
            selectedCount++;
            return _up;
        }
        return null;
    }

    // ========== Cell collection ==========

    /** True if the (col, row) coordinate is already present in the linked selection. */
    boolean containsCell(byte col, byte row) {
        // This is a linear walk, so a fill over n cells makes on the order of n squared
        // comparisons.
        for (Cell _iter = chainHead; _iter != null; _iter = _iter.next) {
            if ((_iter.col == col) && (_iter.row == row)) {
                return true;
            }
        }
        return false;
    }

    /** Check whether (col, row) is within the playfield bounds. */
    boolean inBounds(int col, int row) {
        // Width comes from row 0, so every row is taken to have the same length.
        if (col >= grid[0].length) {
            return false;
        }
        if (row >= grid.length) {
            return false;
        }
        if (col < 0) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        return true;
    }

    /** Read record 1 through the record manager and update the unlock flag. */
    int countSaves() {
        RecordManager rm = new RecordManager();
        // Returns the value read from record 1 and refreshes the unlock flag from it; a value
        // above 2 unlocks everything. update compares the result with phase + 1 to decide whether
        // a stage needs the unlock form.
        int savedStage = rm.readRecord(1);
        rm.closeStore();
        if (savedStage > 2) {
            PaymentForm.isAllFree = true;
        } else {
            PaymentForm.isAllFree = false;
        }
        return savedStage;
    }

    /** Render the preview of the upcoming piece. */
    void drawNextPreview(Graphics g) {
        if (nextPieceBuf != null) {
            byte _previewSeq = spriteIds[1][4];
            int[][] _nextVis = renderer.animFrames[_previewSeq];
            // Refills the preview panel at (124, 83), 46 by 100, with the stage colour before
            // drawing.
            drawBackground(g, 124, 83, 46, 100);
            for (int i = 0; i < nextPieceBuf.length; i++) {
                // half = true shrinks each block step by 5 px, and the +103, +95 shift moves the
                // shape into the panel.
                toScreen(nextPieceBuf[i][0], nextPieceBuf[i][1], pointBuf, true);
                int _pvX = pointBuf[0] + view[6] + 103;
                int _pvY = pointBuf[1] + view[7] + 95;
                // The block's colour field selects the frame group of the slot-4 sequence.
                renderer.drawSpriteGroup(
                    g, _nextVis[nextPieceBuf[i][2]],
                    _pvX, _pvY,
                    registers[0], -1, screenClip
                );
            }
            return;
        }
    }

    void stopMusic() {
        // Stop errors are ignored. The player is kept so playMusic can start it again.
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Append a Cell to the linked selection. */
    public void addCell(Cell cell) {
        // An empty list sets both ends; otherwise the node is linked after the tail. The node's
        // own next link is left as it was.
        if (chainHead != null) {
            chainTail.next = cell;
            chainTail = cell;
        } else {
            chainHead = cell;
            chainTail = cell;
        }
    }

    /** No-op. */
    void onPhase(int i) {
    }

    // ========== Paint ==========

    /** Paint dispatcher: loading screen until ready, else the regions flagged in mapDirty. */
    void paint(Graphics g) {
        // Nothing is drawn while a stage or save is loading.
        if (loading) {
            return;
        }
        // Until the renderer is ready, a loading screen with the loading sprites fills the whole
        // screen.
        if (!renderer.ready) {
            g.setColor(72865);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            renderer.drawVectorSprite(
                g,
                renderer.loadingSprites,
                GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                0, -1
            );
            return;
        }

        // Regions are drawn in a fixed order, with the field first because it clears the screen.
        // mapDirty 47 (0x2F) draws field, board, preview and sprites but not the ghost, and 12
        // draws only the preview, counters and sprites.
        if ((mapDirty & 3) != 0) {
            drawField(g);
        }

        // The board bit also redraws the preview panel and, for end conditions 1-3, the end
        // animation at endAnimFrame.
        if ((mapDirty & 0x20) != 0) {
            drawBoard(g);
            drawBackground(g, 124, 83, 46, 100);
            switch (endCondition) {
            case 1: drawPiece(g, endAnimFrame, -1, 9); break;
            case 2: drawPiece(g, endAnimFrame, -1, 10); break;
            case 3: drawPiece(g, endAnimFrame, -1, 8); break;
            default: break;
            }
        }

        if ((mapDirty & 0x10) != 0) {
            drawGhost(g);
        }

        if ((mapDirty & 4) != 0) {
            drawNextPreview(g);
            // The score is right-aligned at x 167, using the width of its text in the current
            // font.
            int _scWidth = g.getFont().stringWidth("" + score);
            // This counter shows 6 - lives, which rises by one each time nextLevel spends a life.
            renderer.drawNumber(
                g, 144, 149,
                "" + (6 - lives),
                false, screenClip, 1
            );
            renderer.drawNumber(
                g, 167 - _scWidth, 174,
                "" + score,
                false, screenClip, 0
            );
        }

        if ((mapDirty & 8) != 0) {
            drawSprites(g);
        }
        // All bits are cleared once drawn, so the next paint draws only what is flagged again.
        mapDirty = 0;
    }

    /** Walk the sprite list in paint order and paint each element. */
    private void drawSprites(Graphics g) {
        if (grid == null) {
            return;
        }
        // Writes the screen point of the last visible column in the first visible row into
        // view[0..1].
        toScreen(view[4] - 1, view[3], view, false);
        for (int i = 0; i < pieceVisuals.size(); i++) {
            Piece v = (Piece) pieceVisuals.elementAt(i);
            // The cursor, preceded by the slot-7 overlay, is painted while placed or playing.
            // Other sprites are painted only while not playing, clipped to the field.
            if ((v == cursor) && (placed || playing)) {
                renderNextPiece(g, 0, 0);
                v.paint(g, screenClip);
            } else if ((!playing) && (v != cursor)) {
                v.paint(g, fieldClip);
            }
        }
    }

    /** Clear the screen, draw the frame and background and the visible tiles. */
    private void drawField(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        renderer.drawFrame(g, 5, 3, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8, 0, phase + 3);
        drawBackground(g, 5, 3, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 8);
        if (grid == null) {
            return;
        }
        // Drawing starts at the last visible column of the first visible row and walks the columns
        // right to left.
        toScreen(view[4] - 1, view[3], view, false);

        int _sX = view[0] + view[6];
        int _sY = view[1] + view[7];
        // Half tile sizes, used by the off-clip test below.
        int _tileW = layout[10] >> 1;
        int _tileH = layout[11] >> 1;

        // Rows run over view[3]..view[5] and columns from view[4]-1 down to view[2], as set by
        // centerView.
        for (int row = view[3]; row < view[5]; row++) {
            int _wx = _sX;
            int _wy = _sY;
            for (int col = view[4] - 1; col >= view[2]; col--) {
                // Tiles outside the clip are skipped for non-square layouts
                if (layout[0] < 2
                        || _wx + _tileW > fieldClip[0] && _wy + _tileH > fieldClip[1]
                        && _wx - _tileW < fieldClip[2] && _wy - _tileH < fieldClip[3]) {
                    int _sym = ((grid[row][col] >> layout[1]) & masks[0]) * 2;
                    if ((_sym > 0) && (_sym <= tiles.length)) {
                        renderer.drawSprite(
                            g, tiles[_sym - 2], _wx, _wy,
                            fieldClip, 0
                        );
                    }
                }
                // Each column step moves -layout[6] in x and +layout[7] in y, and each row step
                // moves layout[9] and layout[8], matching toScreen.
                _wx -= layout[6];
                _wy += layout[7];
            }
            _sX += layout[9];
            _sY += layout[8];
        }
    }

    // ========== Block access ==========

    /** Read a packed field from grid[row][col]; 0 when out of range. */
    int cellAt(int col, int row, int slot) {
        // Slot s uses masks[s] at shift layout[s + 1]. For example, mask 7 at shift 4 on
        // 0x1A5 gives (0x1A5 >> 4) & 7 = 2. A zero mask disables the slot.
        if ((slot >= 0) && (slot <= 4)) {
            int mask = masks[slot];
            if (mask == 0) {
                return 0;
            }
            byte width = layout[slot + 1];
            // Row length is checked per row here, unlike inBounds, which uses row 0.
            if ((col >= 0) && (row >= 0) && (row < grid.length) && (col < grid[row].length)) {
                return (grid[row][col] >> width) & mask;
            }
            return 0;
        }
        return 0;
    }

    /** Offset a screen point by magnitude steps in one of four directions; result in view[0..1]. */
    short[] offsetPoint(int worldX, int worldY, int magnitude, int dir) {
        // The grid step becomes screen pixels through the layout steps divided by tile height. For
        // example, magnitude 2 and dir 1 give x += 2 * layout[6] / layout[11] and y -= 2 *
        // layout[7] / layout[11], with each term truncated.
        int _offX = magnitude * fourDirTable[dir][0];
        int _offY = magnitude * fourDirTable[dir][1];
        int _rScaleX = _offX * layout[6] / layout[11]
                     + _offY * layout[9] / layout[11];
        int _rScaleY = _offY * layout[8] / layout[11]
                     + -_offX * layout[7] / layout[11];
        // The result is written into view[0..1] and view is returned, so the next projection into
        // view overwrites it.
        view[0] = (short) (worldX + _rScaleX);
        view[1] = (short) (worldY + _rScaleY);
        return view;
    }

    /** Generate a pseudo-random int in [0, range); unbounded when range <= 0. */
    protected int nextRandom(int range) {
        // For range 5 the result lies in 0-4; a range of 0 or below returns the random value
        // without reducing it.
        int value = Math.abs(random.nextInt());
        if (range > 0) {
            value %= range;
        }
        return value;
    }

    /** Read or write one byte of a slot array; 7 when the slot or index is missing. */
    byte slotValue(int slot, int index, int value, boolean write) {
        // A negative slot means the current stage, read from register 2, which startLevel sets to
        // the stage number.
        if (slot < 0) {
            slot = register(2, 0, false);
        }

        byte[] buf = stageSlots[slot];
        // 7 is the state value runScript refuses, so a missing array or index means notifyBoard
        // runs no level script.
        if (buf == null) {
            return 7;
        }
        if ((index >= 0) && (index < buf.length)) {
            if (buf == null) {
                return 0;
            }
            // A write stores the low byte of value and returns 0.
            if (write) {
                buf[index] = (byte) value;
                return 0;
            }
            return buf[index];
        }
        return 7;
    }

    // ========== Packed register access ==========

    /** Read or write a packed register: indexes below 4 are bytes of registers[1], others 16-bit fields of registers[2]. */
    int register(int index, int value, boolean write) {
        int _result = 0;
        if (write) {
            // Indexes 0-3 are the bytes of registers[1]: 0 holds the update state, 1 the kind
            // passed to scripts and 2 the stage number.
            if (index < 4) {
                int shift = index * 8;
                registers[1] &= ~(255 << shift);
                // The value is OR-ed in without masking, so it must fit the field; writing 300 at
                // index 0 would also set bit 8, which belongs to register 1.
                registers[1] |= value << shift;
            } else {
                // Java masks int shift counts to five bits, so index 4 shifts by 64 mod 32 = 0
                // (the low half) and index 5 by 80 mod 32 = 16 (the high half).
                int shift = index * 16;
                registers[2] &= ~(65535 << shift);
                registers[2] |= value << shift;
            }
        } else if (index < 4) {
            // This parses as (registers[1] >> index * 8) & 0xFF, since the shift binds tighter
            // than &.
            _result = registers[1] >> index * 8 & 0xFF;
        } else {
            _result = registers[2] >> index * 16 & 0xFFFF;
        }
        return _result;
    }

    // ========== Cell/screen projection ==========

    /** Convert cell (col, row) to a screen offset; half shrinks the cell step by 5 pixels. */
    short[] toScreen(int col, int row, short[] out, boolean half) {
        // half shrinks the per-cell step by 5 px; it is used for the smaller preview blocks.
        int _half = 0;
        if (half) {
            _half = 5;
        }

        // Without an output array, the point is written into view[0..1].
        if (out == null) {
            out = view;
        }

        // x = col * layout[6] + row * layout[9], and y = row * layout[8] + (view[10] - col - 1) *
        // layout[7], so y grows as col falls. With steps 24, 0, 24, 0 and a 24 px tile, cell (2,
        // 3) maps to (60, 84) after the half-tile shift below.
        out[0] = (short) ((layout[6] - _half) * col + layout[9] * row);
        out[1] = (short) ((layout[8] - _half) * row + layout[7] * (view[10] - col - 1));

        // Layout kind 5 adds a second half-tile shift in x, which toWorld takes off again.
        if (layout[0] == 5) {
            out[0] += layout[10] >> 1;
        }
        out[0] += layout[10] >> 1;
        out[1] += layout[11] >> 1;

        return out;
    }

    // ========== Level lifecycle ==========

    void reset() {
        // Story mode also makes the intro replay on the next update.
        if (storyMode) {
            renderer.ready = false;
            renderer.introPlayed = false;
        }
        // Unlike resetTurn, this also clears gameFinished and the cleared-cell total.
        spawningFresh = false;
        gameFinished = false;
        renderer.animCounter = 0;
        clearedTotal = 0;
        level = 0;
        endCondition = 0;
        endAnimFrame = 0;
        landingRow = 14;
        // Fresh five-block buffers, so no old piece data carries over.
        pieceCells = new byte[5][3];
        nextPieceBuf = new byte[5][3];
        freshPending = false;
        reverting = false;
        hardDropped = false;
        selectedSet.removeAllElements();
        fallingCells.removeAllElements();
    }

    // ========== Paint-order list management ==========

    /** Insert a sprite into the paint list, ordered by its sort key. */
    private boolean insertSorted(Piece newNode) {
        if (pieceVisuals.size() == 0) {
            pieceVisuals.addElement(newNode);
        } else {
            // The list is kept ascending by getSortKey(layout[0]), so lower keys paint first.
            int _target = newNode.getSortKey(layout[0]);
            int _lo = 0;
            int _hi = pieceVisuals.size() - 1;
            int _mid = (_lo + _hi) / 2;

            // A key not above the first entry goes in front, and a key not below the last goes
            // after it. Otherwise a binary search keeps key[lo] < target < key[hi].
            if (_target <= ((Piece) pieceVisuals.elementAt(_lo)).getSortKey(layout[0])) {
                pieceVisuals.insertElementAt(newNode, _lo);
            } else {
                if (_target < ((Piece) pieceVisuals.elementAt(_hi)).getSortKey(layout[0])) {
                    // Binary search for the insertion point
                    while (_hi - _lo > 1) {
                        int _midKey = ((Piece) pieceVisuals.elementAt(_mid)).getSortKey(layout[0]);
                        if (_target == _midKey) {
                            _lo = _mid;
                            break;
                        }
                        if (_target > _midKey) {
                            _lo = _mid;
                        } else {
                            _hi = _mid;
                        }
                        // Example: for keys 1, 4, 9 and target 5, mid 1 has key 4, so lo becomes
                        // 1; hi - lo is then 1, and the node goes in at index 2, giving 1, 4, 5,
                        // 9. An equal key goes straight after the matching entry.
                        _mid = (_lo + _hi) / 2;
                    }
                    pieceVisuals.insertElementAt(newNode, _lo + 1);
                    return true;
                }
                pieceVisuals.insertElementAt(newNode, _hi + 1);
            }
        }
        return true;
    }

    // ========== Save / load ==========

    protected boolean isRunning() {
        // True in every state except 4, the state in which input drives the cursor.
        if (register(0, 0, false) != 4) {
            return true;
        }
        return false;
    }

    /** Load the stored game; mode 1 also restores stage, score and lives. */
    boolean loadGame(boolean useSaved, int mode) {
        // reset runs before the prompt, so an unconfirmed prompt still clears the round, and it
        // returns true.
        reset();

        if (useSaved && !renderer.promptInput(renderer.getString(6, -1))) {
            return true;
        }

        boolean _ok = false;
        try {
            loading = true;
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // Without a stored record id there is nothing to load.
            if (gameSlot < 0) {
                rs.closeRecordStore();
                return false;
            }
            byte[] _rec = null;
            try {
                _rec = rs.getRecord(gameSlot);
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            }
            if (_rec == null) {
                rs.closeRecordStore();
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(_rec, 0, _rec.length);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // The field order must match saveGame: phase byte, score int, lives byte,
                // reverse-rotation flag, one int per reserveConfig entry, ten UTF name and int
                // value pairs, then the cursor's data. Mode 1 keeps the stored phase, score and
                // lives; other modes read and discard them so the later fields stay aligned.
                if (mode == 1) {
                    phase = dis.readByte();
                    score = dis.readInt();
                    lives = dis.readByte();
                    renderer.reverseRotation = dis.readBoolean();
                    for (int i = 0; i < renderer.reserveConfig.length; i++) {
                        renderer.reserveConfig[i] = dis.readInt();
                    }
                    for (int i = 0; i < 10; i++) {
                        renderer.scoreNames[i] = dis.readUTF();
                        renderer.scoreValues[i] = dis.readInt();
                    }
                } else {
                    // Stage, score and lives are skipped
                    dis.readByte();
                    dis.readInt();
                    dis.readByte();
                    renderer.reverseRotation = dis.readBoolean();
                    for (int i = 0; i < renderer.reserveConfig.length; i++) {
                        renderer.reserveConfig[i] = dis.readInt();
                    }
                    for (int i = 0; i < 10; i++) {
                        renderer.scoreNames[i] = dis.readUTF();
                        renderer.scoreValues[i] = dis.readInt();
                    }
                }
                cursor.load(dis);
                // The cursor position comes from the save, so startLevel gets -1 and only swaps
                // the cursor's frames. phase is the stored value in mode 1 and the current one
                // otherwise.
                startLevel(phase, -1, -1, 0);
                // Centres on the screen point (4, 7), since focusIsCell is false.
                centerView(4, 7, false, true);
                // State 3 runs the unlock check before play resumes.
                register(0, 3, true);
                _ok = true;
                halted = false;
            } catch (Exception e) {
                e.printStackTrace();
                rs.closeRecordStore();
            }
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        return _ok;
    }

    /** Load the given stage and place the cursor sprite; false when loading fails. */
    private boolean startLevel(int level, int _cursorX, int _cursorY, int _anim) {
        // A stage load failure halts update.
        if (!renderer.loadStage(level, this, true)) {
            halted = true;
            return false;
        }
        // Every layout kind takes the default branch.
        switch (layout[0]) {
        default: {
            tileSize[0] = layout[10];
            tileSize[1] = layout[11];
            // The parameter level shadows the field, so the stage number goes only into register 2
            // and the level field is untouched. Clearing registers[2] then zeroes both script
            // value registers.
            register(2, level, true);
            registers[2] = 0;
            if (spriteIds[1].length > 0) {
                byte _cursorSeq = spriteIds[1][0];
                // A non-negative x places the cursor and starts animation _anim; -1 keeps the
                // loaded position and swaps only the frames and delay.
                if (_cursorX >= 0) {
                    cursor.init(
                        _cursorX, _cursorY,
                        renderer.animFrames[_cursorSeq], renderer.animDefaultDelays[_cursorSeq],
                        0, null
                    );
                    cursor.setAnimation(_anim, 0);
                } else {
                    cursor.cells = renderer.animFrames[_cursorSeq];
                    cursor.mode = renderer.animDefaultDelays[_cursorSeq];
                }
            }
            // Sprites of the previous stage are dropped.
            activeRestored.removeAllElements();
            return true;
        }
        }
    }

    /** Load the settings record at launch, creating it when the store is empty. */
    void loadSettings() {
        try {
            // Sets loading, so the first unhalted update runs the stripe transition, and paint
            // draws nothing until then.
            loading = true;
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // An empty store gets the settings record first. In a fresh store the first record id
            // is 1, which is the record read below.
            if (rs.getNumRecords() <= 0) {
                saveSettings();
            } else {
                byte[] _rec2 = rs.getRecord(1);
                if (_rec2 == null) {
                    return;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(_rec2, 0, _rec2.length);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    // Fields are read in the order saveSettings writes them. readByte turns a
                    // stored 0xFF back into -1, meaning no saved game.
                    soundOn = dis.readBoolean();
                    settingsSlot = dis.readByte();
                    gameSlot = dis.readByte();
                } catch (Exception e0) {
                    rs.closeRecordStore();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Clamp an integer to [min, max] inclusive. */
    int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    // ========== Start new game ==========

    boolean newGame() {
        reset();
        // lives starts at 6, so the on-screen 6 - lives counter reads 0.
        lives = 6;
        score = 0;
        halted = false;
        if (storyMode) {
            // Story mode always restarts from phase 0; otherwise the current phase is kept.
            phase = 0;
        }
        // State 4 starts play at once, and trigger 0 of the global script runs for the new game.
        register(0, 4, true);
        notifyBoard(0, false);
        return true;
    }

    /** Reset active-round state fields and clear pending piece buffers. */
    void resetTurn() {
        // Clears round state as reset does, but keeps the cleared-cell total, gameFinished and the
        // intro flag.
        if (storyMode) {
            renderer.ready = false;
        }
        spawningFresh = false;
        renderer.animCounter = 0;
        landingRow = 14;
        level = 0;
        endCondition = 0;
        endAnimFrame = 0;
        pieceCells = new byte[5][3];
        nextPieceBuf = new byte[5][3];
        freshPending = false;
        reverting = false;
        hardDropped = false;
        selectedSet.removeAllElements();
        fallingCells.removeAllElements();
    }

    // ========== Level advance ==========

    void nextLevel() {
        // Wipes every cell and round buffer, then moves to the next phase. lives falls by one per
        // stage and stops at 0.
        clearFlags();
        resetTurn();
        cursor.state[6] = 0;
        if (lives > 0) {
            lives--;
        }
        failures = 0;
        phase++;
        // State 6 plays the new stage's intro and deals its first pieces.
        register(0, 6, true);
    }

    // ========== Sound / music ==========

    /** Start the MIDI track with the given id, or stop playback for -1. */
    void playMusic(int trackId) {
        // Does nothing while sound is off.
        if (soundOn) {
            try {
                if (trackId != -1) {
                    // A player is built only when there is none or the track changes, and the old
                    // one is closed first. The track loads from the resource /<id>.mid.
                    if ((player == null) || (trackId != musicId)) {
                        if (player != null) {
                            player.close();
                            player = null;
                        }
                        player = Manager.createPlayer(
                            getClass().getResourceAsStream("/" + trackId + ".mid"), "audio/midi");
                        renderer.sleepFor(30);
                        musicId = trackId;
                    }
                    // start is called on every request, even for a track already playing.
                    player.start();
                    return;
                }
                // -1 stops playback only when the player is running.
                if ((player != null) && (player.getState() == Player.STARTED)) {
                    player.stop();
                }
                return;
            } catch (Exception e) {
                // Media errors are ignored and leave the game silent.
                return;
            }
        }
    }

    // ========== Screen/cell projection (reverse) ==========

    /** Convert a screen offset back to cell coordinates; half returns -1 for negative results. */
    short[] toWorld(int x, int y, short[] out, boolean half) {
        if (out == null) {
            out = view;
        }
        // Mirrors the linear map of toScreen: l7*x + l6*y cancels the column terms, leaving the
        // row scaled by l7*l9 + l6*l8. When half is false, the numerator is multiplied by the tile
        // size.
        int _rowTerm = layout[7] * x + layout[6] * y
                     - view[10] * layout[7] * layout[6];
        if (!half) {
            _rowTerm *= tileSize[1];
        }
        // With half set, a negative numerator gives -1, because integer division would truncate it
        // toward 0 and map outside points to cell 0.
        if ((_rowTerm < 0) && half) {
            out[1] = -1;
        } else {
            out[1] = (short) (_rowTerm
                / (layout[7] * layout[9] + layout[6] * layout[8]));
        }

        // Removes the extra half-tile shift that toScreen adds for layout kind 5.
        if (layout[0] == 5) {
            x -= layout[10] >> 1;
        }

        int _colTerm2 = layout[8] * x - layout[9] * y
                      + layout[9] * layout[7] * view[10];
        if (!half) {
            _colTerm2 *= tileSize[0];
        }
        if ((_colTerm2 < 0) && half) {
            out[0] = -1;
        } else {
            out[0] = (short) (_colTerm2
                / (layout[6] * layout[8] + layout[9] * layout[7]));
        }
        return out;
    }

    /** Leave the game: optionally prompt to save first, then release the game state. */
    boolean leaveGame(boolean promptUser) {
        // When the prompt is confirmed, trigger 3 goes to the global script, the level script and
        // the sprites before the game is written. A failed save shows a message and keeps the game
        // open. An unconfirmed prompt leaves without saving.
        if (promptUser && renderer.promptInput(renderer.getString(7, -1))) {
            notifyBoard(3, false);
            notifyBoard(3, true);
            notifySprites(3, 0);
            if (!saveGame(0)) {
                renderer.showMessage(renderer.getString(4, 5), null);
                return false;
            }
        }
        renderer.releaseGameState(this);
        return true;
    }

    /** Per-frame update, dispatched on the state held in register 0. */
    boolean update(int inputCode) {
        // The music check runs before the halted test, so music can be requested even while idle.
        if ((musicMode == 1)
                || ((player != null) && (player.getState() != Player.STARTED))) {
            playMusic(1);
        }

        // Only this path returns true; every other path returns false.
        if (halted) {
            return true;
        }

        // registers[0] is the frame counter that the drawing code passes as the animation frame.
        registers[0]++;

        // The state is read before the loading and intro blocks, and the intro block can replace
        // it with 6.
        int _cyclePhase = register(0, 0, false);

        // A finished load is revealed through the renderer's stripe transition, and input is
        // cleared.
        if (loading) {
            renderer.runStripes(-1);
            loading = false;
            renderer.runStripes(1);
            renderer.resetInputState();
            renderer.animCounter = 0;
        }

        // In story mode the intro animation runs once, then stage intro state 6 takes over in this
        // same frame.
        if (!renderer.introPlayed && storyMode) {
            renderer.transitionIn(-2);
            renderer.introPlayed = true;
            renderer.transitionIn(2);
            renderer.ready = true;
            renderer.runAnimation((byte) 0, (byte) 30);
            renderer.animCounter = 0;
            renderer.resetInputState();
            register(0, 6, true);
            _cyclePhase = 6;
        }

        switch (_cyclePhase) {

        // There are no breaks here: state 2 runs trigger 0, then falls into state 1's trigger 1
        // and then into state 3. State 1 falls into state 3 as well.
        case 2:
            notifyBoard(0, true);
            notifySprites(0, 0);
        case 1:
            notifyBoard(1, true);
            notifySprites(1, 0);
            mapDirty |= 3;
        case 3: {
            // A stage needs the unlock when the record-1 value is below phase + 1 and at most 2.
            // Value 1 at phase 1 is gated; value 3 never is.
            if (countSaves() < phase + 1 && countSaves() <= 2) {
                // A shown alert halts the engine and is acknowledged.
                if (PaymentForm.alertShown) {
                    halted = true;
                    renderer.loading = false;
                    PaymentForm.alertShown = false;
                }
                // Unlocked games skip the form and go straight to play; otherwise the form is put
                // on the display.
                if (PaymentForm.isAllFree) {
                    PaymentForm.approved = true;
                    register(0, 4, true);
                } else {
                    PaymentForm myForm = new PaymentForm(Display.getDisplay(CatMID.app));
                    Display.getDisplay(CatMID.app).setCurrent(myForm);
                }
                // Without approval the state stays 3, so the check runs again next frame.
                if (!PaymentForm.approved) {
                    break;
                }
            } else {
                PaymentForm.approved = true;
                register(0, 4, true);
            }
            // Record 1 is read again so isAllFree is refreshed after the check.
            RecordManager rm = new RecordManager();
            int savedLevel = rm.readRecord(1);
            rm.closeStore();
            if (savedLevel > 2) {
                PaymentForm.isAllFree = true;
            } else {
                PaymentForm.isAllFree = false;
            }
            if (!PaymentForm.approved) {
            }
            break;
        }

        case 4: {
            // Input goes to the cursor while playing; otherwise it goes to the active sprites
            // until one consumes it.
            if (playing) {
                cursor.tick(-1, inputCode);
                break;
            }
            notifySprites(-1, inputCode);
            break;
        }

        case 5: {
            // State 5 returns without the paint-list rebuild below.
            return false;
        }

        case 6: {
            levelStarted = true;
            // The stage animation covers frames phase * 5 to phase * 5 + 5 (frames 10-15 for phase
            // 2). It starts only while the counter is 0.
            if (renderer.animCounter == 0) {
                renderer.runAnimation((byte) (phase * 5), (byte) (phase * 5 + 5));
            }

            // From counter (phase - 1) * 5 + 4 on (9 for phase 2), the unlock check runs. Approval
            // forces inputCode to 53 so play starts without a key press.
            if (renderer.animCounter >= ((phase - 1) * 5) + 4) {
                if (countSaves() < phase + 1 && countSaves() <= 2) {
                    int _dismissed = 0;
                    if (PaymentForm.alertShown) {
                        halted = true;
                        renderer.loading = false;
                        PaymentForm.alertShown = false;
                        _dismissed = 1;
                    }
                    if (PaymentForm.isAllFree) {
                        PaymentForm.approved = true;
                        inputCode = 53;
                        int _unlocked = 1;
                    } else if (_dismissed == 0) {
                        PaymentForm myForm = new PaymentForm(Display.getDisplay(CatMID.app));
                        Display.getDisplay(CatMID.app).setCurrent(myForm);
                    }
                    if (!PaymentForm.approved) {
                        break;
                    }
                } else {
                    PaymentForm.approved = true;
                    inputCode = 53;
                }

                RecordManager rm = new RecordManager();
                int savedLevel = rm.readRecord(1);
                rm.closeStore();
                if (savedLevel > 2) {
                    PaymentForm.isAllFree = true;
                } else {
                    PaymentForm.isAllFree = false;
                }
            }

            if (!PaymentForm.approved) {
                break;
            }

            // Key 53 starts play once the stage animation is over
            if ((inputCode == 53) && (renderer.animCounter >= ((phase - 1) * 5) + 5)) {
                // Play starts once the counter reaches (phase - 1) * 5 + 5, which is 10 for phase
                // 2.
                placed = true;
                // Phases above 0 run global trigger 0 and fill the bottom phase rows with random
                // colours; phase 1 fills row 14 and phase 3 fills rows 12-14. Phase 0 leaves the
                // board as it is.
                if (phase != 0) {
                    register(0, 4, true);
                    notifyBoard(0, false);
                    randomizeColors(15 - phase);
                    mapDirty = 47;
                } else {
                    mapDirty = 47;
                }
                renderer.ready = true;
                renderer.loading = false;

                // The shape is copied into a fresh array of its own length, five blocks or one.
                byte[][] _tempArray = generateShape();
                pieceCells = new byte[_tempArray.length][3];
                for (int i = 0; i < _tempArray.length; i++) {
                    pieceCells[i][0] = _tempArray[i][0];
                    pieceCells[i][1] = _tempArray[i][1];
                    pieceCells[i][2] = _tempArray[i][2];
                }
                // Each generateShape call overwrites currentType and currentRotation, so they are
                // saved before the next piece is drawn.
                activePieceType = currentType;
                currentTurn = currentRotation;
                refreshPieceOverlay();

                // A second draw fills the preview.
                byte[][] _nextArray = generateShape();
                nextPieceBuf = new byte[_nextArray.length][3];
                for (int i = 0; i < _nextArray.length; i++) {
                    nextPieceBuf[i][0] = _nextArray[i][0];
                    nextPieceBuf[i][1] = _nextArray[i][1];
                    nextPieceBuf[i][2] = _nextArray[i][2];
                }
                nextPieceType = currentType;
                nextPieceRotation = currentRotation;

                hardDropped = false;
                // Each new piece starts with no merges, so its first match scores at multiplier 1.
                mergeCount = 0;
                register(0, 4, true);
                renderer.resetInputState();
                break;
            }
            // Until the start key arrives, the stage is repainted every frame.
            placed = true;
            mapDirty = 47;
            break;
        }

        case 7: {
            if (playing) {
                // Cells queued by state 8 become the active piece. They are taken off the grid,
                // and input moves to the sprites.
                if (fallingCells.size() != 0) {
                    spawningFresh = true;
                    playing = false;
                    pieceCells = new byte[fallingCells.size()][3];
                    reverting = true;
                    freshPending = false;
                    for (int i = 0; i < pieceCells.length; i++) {
                        byte[][] _revert = (byte[][]) fallingCells.elementAt(i);

                        pieceCells[i][0] = _revert[0][0];
                        pieceCells[i][1] = _revert[0][1];
                        pieceCells[i][2] = _revert[0][2];

                        // Each queued cell is [col, row, colour]; its grid cell loses the occupied
                        // bit and the colour.
                        grid[pieceCells[i][1]][pieceCells[i][0]] &= ~0x8000;
                        grid[pieceCells[i][1]][pieceCells[i][0]] &= ~0xFF0000;
                    }
                    fallingCells.removeAllElements();
                    refreshPieceOverlay();
                } else {
                    // A level-up needs 10 + 10 * level cleared cells: 10 at level 0 and 20 at
                    // level 1.
                    if (clearedTotal >= 10 + level * 10) {
                        clearedTotal = 0;
                        level++;
                        failures++;

                        // Outside story mode, every second level-up loops with a one-second sleep
                        // until isAllFree is set or an alert is shown. It then costs a life and
                        // resets level and failures. The break leaves the state at 7, so the next
                        // frame deals a piece.
                        if (!storyMode && failures == 2) {
                            int _done = 0;
                            if (PaymentForm.isAllFree) {
                                _done = 1;
                            }

                            int _formShown = 0;
                            // Wait until the unlock is granted or the form is dismissed
                            while (_done == 0) {
                                if (PaymentForm.isAllFree) {
                                    PaymentForm.approved = true;
                                    _done = 1;
                                } else if (_formShown == 0) {
                                    PaymentForm myForm = new PaymentForm(Display.getDisplay(CatMID.app));
                                    Display.getDisplay(CatMID.app).setCurrent(myForm);
                                    _formShown = 1;
                                }
                                if (!PaymentForm.approved) {
                                    _done = 0;
                                }
                                if (PaymentForm.alertShown) {
                                    halted = true;
                                    _done = 1;
                                    PaymentForm.alertShown = false;
                                }
                                renderer.sleepFor(1000);
                            }

                            RecordManager rm = new RecordManager();
                            int savedLevel = rm.readRecord(1);
                            rm.closeStore();
                            if (savedLevel > 2) {
                                PaymentForm.isAllFree = true;
                            } else {
                                PaymentForm.isAllFree = false;
                            }
                            lives--;
                            level = 0;
                            failures = 0;
                            break;
                        }
                        // In story mode the third level-up of a stage ends it. Phase 5 finishes
                        // with condition 3; other phases play condition 1 and then move to the
                        // next stage.
                        if (storyMode && level > 2) {
                            if (phase == 5) {
                                endCondition = 3;
                            } else {
                                endCondition = 1;
                            }
                            register(0, 11, true);
                            break;
                        }
                        // Otherwise the board rises one row in state 9, which returns to state 7;
                        // with the total now reset, a piece is dealt.
                        register(0, 9, true);
                        break;
                    }

                    // The preview piece becomes active and a new preview is drawn. mapDirty 12
                    // repaints the preview, counters and sprites.
                    spawningFresh = false;
                    placed = false;
                    pieceCells = new byte[nextPieceBuf.length][3];
                    for (int i = 0; i < nextPieceBuf.length; i++) {
                        pieceCells[i][0] = nextPieceBuf[i][0];
                        pieceCells[i][1] = nextPieceBuf[i][1];
                        pieceCells[i][2] = nextPieceBuf[i][2];
                    }
                    activePieceType = nextPieceType;
                    currentTurn = nextPieceRotation;
                    refreshPieceOverlay();

                    byte[][] _tempArray = generateShape();
                    nextPieceBuf = new byte[_tempArray.length][3];
                    for (int i = 0; i < _tempArray.length; i++) {
                        nextPieceBuf[i][0] = _tempArray[i][0];
                        nextPieceBuf[i][1] = _tempArray[i][1];
                        nextPieceBuf[i][2] = _tempArray[i][2];
                    }
                    nextPieceType = currentType;
                    nextPieceRotation = currentRotation;

                    freshPending = false;
                    reverting = false;
                    hardDropped = false;
                    mergeCount = 0;
                    selectedSet.removeAllElements();
                    mapDirty = 12;
                }
                // Both branches return to play. If playing is false, nothing here runs and the
                // state stays 7.
                register(0, 4, true);
            }
            break;
        }

        case 8: {
            // An empty selection leaves the state at 8.
            if (selectedSet.size() != 0) {
                removedCells = new byte[selectedSet.size()][2];
                for (int i = 0; i < selectedSet.size(); i++) {
                    Cell _pc = (Cell) selectedSet.elementAt(i);
                    removedCells[i][0] = _pc.col;
                    removedCells[i][1] = _pc.row;
                    // Every removed cell is cleared before any is scanned, so the upward walk
                    // stops at a removed cell and never queues it.
                    grid[removedCells[i][1]][removedCells[i][0]] &= ~0x8000;
                    grid[removedCells[i][1]][removedCells[i][0]] &= ~0xFF0000;
                }

                fallingCells.removeAllElements();

                // Queue every occupied cell stacked above a removed cell
                for (int i = 0; i < removedCells.length; i++) {
                    // Walks up from each removed cell while cells are occupied. Removing (3, 10)
                    // with rows 9 and 8 occupied and row 7 empty queues (3, 9) and (3, 8) with
                    // their colours.
                    int offset = 0;
                    while (removedCells[i][1] - offset - 1 >= 0
                            && ((grid[removedCells[i][1] - 1 - offset][removedCells[i][0]] >> 15) & 1) == 1) {
                        offset++;
                        byte[][] _lifted = new byte[1][3];
                        _lifted[0][0] = removedCells[i][0];
                        _lifted[0][1] = (byte) (removedCells[i][1] - offset);
                        _lifted[0][2] = (byte) ((grid[_lifted[0][1]][_lifted[0][0]] >> 16) & 0xFF);
                        fallingCells.addElement(_lifted);
                    }
                }

                activeRestored.removeAllElements();
                // A slot-6 clear effect plays at the first removed cell and replaces any previous
                // active sprites.
                Piece _effect = new Piece(this, 0, 0);
                byte _cId = spriteIds[1][6];
                int[][] _fxAni = renderer.animFrames[_cId];
                int _fxDelay = renderer.animDefaultDelays[_cId];

                _effect.init(
                    removedCells[0][0], removedCells[0][1],
                    _fxAni, _fxDelay, 0, null
                );
                activeRestored.addElement(_effect);
                pieceVisuals.addElement(_effect);
                register(0, 4, true);
            }
            break;
        }

        case 9: {
            // mapDirty 32 redraws only the board; state 7 then deals the next piece.
            pushBoardUp();
            mapDirty = 32;
            register(0, 7, true);
            break;
        }

        case 10: {
            // Restarting wipes the whole board and deals a new current piece and preview.
            clearFlags();
            renderer.loading = false;
            mapDirty = 3;
            renderer.refresh();
            renderer.resetInputState();

            byte[][] _tempNextArray = generateShape();
            pieceCells = new byte[_tempNextArray.length][3];
            for (int i = 0; i < _tempNextArray.length; i++) {
                pieceCells[i][0] = _tempNextArray[i][0];
                pieceCells[i][1] = _tempNextArray[i][1];
                pieceCells[i][2] = _tempNextArray[i][2];
            }
            activePieceType = currentType;
            currentTurn = currentRotation;
            refreshPieceOverlay();

            byte[][] _tempArray = generateShape();
            nextPieceBuf = new byte[_tempArray.length][3];
            for (int i = 0; i < _tempArray.length; i++) {
                nextPieceBuf[i][0] = _tempArray[i][0];
                nextPieceBuf[i][1] = _tempArray[i][1];
                nextPieceBuf[i][2] = _tempArray[i][2];
            }
            nextPieceType = currentType;
            nextPieceRotation = currentRotation;

            placed = true;
            mapDirty = 12;
            renderer.refresh();
            hardDropped = false;
            mergeCount = 0;
            register(0, 4, true);
            break;
        }

        case 11: {
            // The end animation length is the frame count of slot 9, 10 or 8 for conditions 1, 2
            // and 3; condition 0 has length 0.
            int _fxLen = 0;
            switch (endCondition) {
            case 1: {
                byte _fxCode = spriteIds[1][9];
                _fxLen = renderer.animFrames[_fxCode][0].length;
                break;
            }
            case 2: {
                byte _fxCode = spriteIds[1][10];
                _fxLen = renderer.animFrames[_fxCode][0].length;
                break;
            }
            case 3: {
                byte _fxCode = spriteIds[1][8];
                _fxLen = renderer.animFrames[_fxCode][0].length;
                break;
            }
            default:
                break;
            }
            // Advances one frame per update with a 30 ms pause, repainting the board and preview
            // each time.
            if (endAnimFrame < _fxLen) {
                endAnimFrame++;
                mapDirty = 47;
                renderer.sleepFor(30);
                break;
            }
            // Conditions 1 and 0 go on to the next stage. Condition 2 (top reached) and condition
            // 3 (story phase 5) finish the game and halt.
            if (endCondition != 2 && endCondition != 3) {
                nextLevel();
                break;
            }
            gameFinished = true;
            halted = true;
            break;
        }

        default:
            break;
        }

        // Any repaint request rebuilds the paint list from the cursor and the active sprites in
        // sort order. pieceVisuals then holds exactly those sprites.
        if (mapDirty != 0) {
            pieceVisuals.removeAllElements();
            insertSorted(cursor);
            for (int i = 0; i < activeRestored.size(); i++) {
                insertSorted((Piece) activeRestored.elementAt(i));
            }
            renderer.refresh();
            return false;
        }

        return false;
    }

    /** Pass an event to the active sprites until one consumes it. */
    private void notifySprites(int trigger, int key) {
        // Stops at the first sprite whose tick returns true, so earlier sprites get first claim on
        // the event.
        for (int n = 0; n < activeRestored.size(); n++) {
            if (((Piece) activeRestored.elementAt(n)).tick(trigger, key)) {
                return;
            }
        }
    }

    boolean saveGame(int mode) {
        // Writes the same field order that loadGame reads.
        boolean _ok = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeByte(phase);
                dos.writeInt(score);
                dos.writeByte(lives);
                dos.writeBoolean(renderer.reverseRotation);
                for (int i = 0; i < renderer.reserveConfig.length; i++) {
                    dos.writeInt(renderer.reserveConfig[i]);
                }
                for (int i = 0; i < 10; i++) {
                    dos.writeUTF(renderer.scoreNames[i]);
                    dos.writeInt(renderer.scoreValues[i]);
                }
                // cursor.state[6] is cleared before the cursor writes itself, so a loaded game
                // starts with it at 0.
                cursor.state[6] = 0;
                cursor.save(dos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dos.close();
            byte[] _savedData = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // The first save adds a record and remembers its id; later saves overwrite that
            // record.
            if (gameSlot < 0) {
                gameSlot = rs.addRecord(_savedData, 0, _savedData.length);
            } else {
                rs.setRecord(gameSlot, _savedData, 0, _savedData.length);
            }
            rs.closeRecordStore();
            _ok = true;
        } catch (Exception e0) {
            e0.printStackTrace();
        }

        return _ok;
    }

    /** Persist the sound flag and record ids to the settings record. */
    boolean saveSettings() {
        boolean _ok = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // dos.write stores only the low byte of each id, which loadSettings reads back as
                // a signed byte.
                dos.writeBoolean(soundOn);
                dos.write(settingsSlot);
                dos.write(gameSlot);
            } catch (Exception e) {
                dos.close();
            }
            dos.close();
            byte[] _savedData = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // In an empty store the settings record is added first and becomes record 1; otherwise
            // the existing settings record is overwritten.
            if (rs.getNumRecords() <= 0) {
                settingsSlot = rs.addRecord(_savedData, 0, _savedData.length);
            } else {
                rs.setRecord(settingsSlot, _savedData, 0, _savedData.length);
            }
            rs.closeRecordStore();
            _ok = true;
        } catch (Exception e0) {
        }
        return _ok;
    }

    // ========== View scroll ==========

    /** Recentre the view on a point (or a cell when focusIsCell); returns whether it changed. */
    boolean centerView(int focusX, int focusY, boolean focusIsCell, boolean force) {
        // A cell focus is first projected to a screen point, which overwrites view[0..1].
        if (focusIsCell) {
            toScreen(focusX, focusY, view, false);
            focusX = view[0];
            focusY = view[1];
        }

        short _oldX = view[6];
        short _oldY = view[7];

        // The offset puts the focus at the field centre, then is clamped so the map's left edge is
        // not right of the clip and its width view[8] reaches the clip's right edge. For a clip of
        // 6..187 the centre is 96, so focus 100 gives -4. With a 150 px map, 187 - (-4) > 150, so
        // the offset becomes 37.
        view[6] = (short) (((fieldClip[2] + fieldClip[0]) >> 1) - focusX);
        if (view[6] > fieldClip[0]) {
            view[6] = fieldClip[0];
        }
        if (fieldClip[2] - view[6] > view[8]) {
            view[6] = (short) (fieldClip[2] - view[8]);
        }
        // Rows are clamped the same way against fieldClip[1], fieldClip[3] and the map height
        // view[9].
        view[7] = (short) (((fieldClip[3] + fieldClip[1]) >> 1) - focusY);
        if (view[7] > fieldClip[1]) {
            view[7] = fieldClip[1];
        }
        if (fieldClip[3] - view[7] > view[9]) {
            view[7] = (short) (fieldClip[3] - view[9]);
        }

        // Without force, an unchanged offset returns false and leaves the visible range as it was.
        if (!force && (_oldX == view[6]) && (_oldY == view[7])) {
            return false;
        }

        if (layout[0] < 2) {
            // Square layouts derive the visible cell range by dividing the clip by the tile size,
            // rounding the end up. The range is then clamped to the grid size in view[10] and
            // view[11].
            view[2] = (short) ((fieldClip[0] - view[6]) / layout[10]);
            view[4] = (short) ((fieldClip[2] - view[6] + layout[10] - 1) / layout[10]);
            view[3] = (short) ((fieldClip[1] - view[7]) / layout[11]);
            view[5] = (short) ((fieldClip[3] - view[7] + layout[11] - 1) / layout[11]);

            if (view[2] < 0) {
                view[2] = 0;
            }
            if (view[3] < 0) {
                view[3] = 0;
            }
            if (view[5] > view[11]) {
                view[5] = view[11];
            }
            if (view[4] > view[10]) {
                view[4] = view[10];
            }
        } else {
            // Non-square layouts cover the whole grid
            view[3] = 0;
            view[2] = 0;
            view[4] = view[10];
            view[5] = view[11];
        }
        // Flags the field for repaint.
        mapDirty |= 1;
        return true;
    }

    // ========== Cell bit overlay ops ==========

    /** Write a packed field on grid[row][col]. No-op out of range. */
    boolean setCellBits(int col, int row, int slot, int value) {
        if ((slot >= 0) && (slot <= 4)) {
            int mask = masks[slot];
            if (mask == 0) {
                return false;
            }
            byte width = layout[slot + 1];
            if ((col >= 0) && (row >= 0) && (row < grid.length) && (col < grid[row].length)) {
                // The value is cut to the mask before shifting. With mask 7 at shift 4, value 10
                // writes 2, clearing bits 4-6 and setting 0x20.
                int _masked = value & mask;
                grid[row][col] &= ~(mask << width);
                grid[row][col] |= _masked << width;
                return true;
            }
            return false;
        }
        return false;
    }

    // ========== Script trigger dispatch ==========

    /**
     * Walk a behaviour-code stream and run the entries matching the trigger.
     * Bits 28-31 trigger, 24-26 required state/kind (bit 27 selects kind), 20-23 action.
     */
    boolean runScript(int[] script, int trigger, int state, int kind, String[] strings, Piece v) {
        // State 7 disables a script; slotValue returns 7 for a missing stage slot.
        if ((script != null) && (state != 7)) {
            boolean _fired = false;
            for (int i = 0; i < script.length; i++) {
                int entry = script[i];
                // For example, entry 0x15D01430 has trigger 1, kind bit 0, state 5 and action 13,
                // with cursor x 5 and y 3.
                if (((entry >> 28) & 0xF) == trigger) {
                    int _ph = (entry >> 24) & 7;
                    boolean _useKind = ((entry >> 27) & 1) != 0;
                    // State field 0 matches any state, and bit 27 compares the field with kind
                    // instead of state.
                    if (_ph == 0 || (_useKind ? _ph == kind : _ph == state)) {
                        // Matches for trigger 4 reset the cursor animation to state[9] and clear
                        // input. Only these matches and a stage change make the call return true.
                        if (trigger == 4) {
                            cursor.setAnimation(cursor.state[9], 0);
                            renderer.resetInputState();
                            _fired = true;
                        }
                        switch ((entry >> 20) & 0xF) {
                        case 0: { // show text lines
                            // The 8-bit text index selects from the strings passed in.
                            int _textIndex = (entry >> 10) & 0xFF;
                            String[] texts = renderer.splitLines(strings[_textIndex]);
                            // '@' anchors the text to the given piece, '^' to the cursor
                            for (int i2 = 0; i2 < texts.length; i2++) {
                                int[] _anchor = null;
                                char firstChar = texts[i2].charAt(0);
                                if ((firstChar == '@') && (v != null)) {
                                    _anchor = v.getTail();
                                    texts[i2] = texts[i2].substring(1);
                                } else if (firstChar == '^') {
                                    _anchor = cursor.getTail();
                                    texts[i2] = texts[i2].substring(1);
                                }
                                renderer.showMessage(texts[i2], _anchor);
                            }
                            break;
                        }
                        case 1: { // next stage
                            // Outside story mode a stage change picks a random phase from 0-5.
                            if (!storyMode) {
                                phase = (byte) nextRandom(6);
                            }
                            // Start cell x and y take 5 bits each, and the cursor animation takes
                            // 2.
                            int _startX = (entry >> 7) & 0x1F;
                            int _startY = (entry >> 2) & 0x1F;
                            int _anim = entry & 3;
                            // Trigger 3 goes to the level script and sprites before the new stage
                            // loads.
                            notifyBoard(3, true);
                            notifySprites(3, 0);
                            loading = true;
                            startLevel(phase, _startX, _startY, _anim);
                            centerView(4, 7, true, true);
                            pieceVisuals.removeAllElements();
                            insertSorted(cursor);
                            mapDirty = 47;
                            // Returns at once; the rest of the stream is not run after a stage
                            // change.
                            return true;
                        }
                        case 2: { // set a value register, low 20 bits
                            int v2 = entry & 0xFFFFF;
                            // The low 20 bits go to the piece's offset[2] when a piece is given.
                            // Otherwise they go to register 5 (high half of registers[2]) for the
                            // level script, or to register 4 (low half) for any other script.
                            if (v != null) {
                                v.offset[2] = (short) v2;
                                break;
                            }
                            if (script == levelScripts[0]) {
                                register(5, v2, true);
                                break;
                            }
                            register(4, v2, true);
                            break;
                        }
                        case 9: {
                            // The low 8 bits are passed as the save mode.
                            saveGame(entry & 0xFF);
                            break;
                        }
                        case 13: { // move cursor
                            // Cursor x and y take 6 bits each, and the cursor's screen offset is
                            // recomputed from the new cell.
                            byte _warpX = (byte) ((entry >> 10) & 0x3F);
                            byte _warpY = (byte) ((entry >> 4) & 0x3F);
                            cursor.state[0] = _warpX;
                            cursor.state[1] = _warpY;
                            toScreen(_warpX, _warpY, cursor.offset, false);
                            break;
                        }
                        case 14: { // setCellBits: x(5b)+y(5b)+slot(3b)+value(7b)
                            setCellBits(
                                (entry >> 15) & 0x1F, (entry >> 10) & 0x1F,
                                (entry >> 7) & 0x07, entry & 0x7F
                            );
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
            }
            return _fired;
        }
        return false;
    }

    /** Run the level script (or the global script) for a trigger. */
    private void notifyBoard(int trigger, boolean useLevelScript) {
        // Register 1 is passed as kind. The level script's state is byte 0 of the current stage's
        // slot array, while the global script renderer.colorTable gets kind as both state and
        // kind.
        int kind = register(1, 0, false);
        if (useLevelScript) {
            if (levelScripts != null) {
                runScript(levelScripts[0], trigger, slotValue(-1, 0, 0, false), kind, levelStrings[0], null);
            }
        } else {
            runScript(renderer.colorTable, trigger, kind, kind, renderer.strings, null);
        }
    }

    /**
     * Node of the flood-fill chain and entry type of selectedSet. col and row are bytes, so grid
     * coordinates must stay below 128.
     */
    class Cell {

        Cell next;
        byte col;
        byte row;

        public Cell(byte col, byte row) {
            this.col = col;
            this.row = row;
        }

    }
}

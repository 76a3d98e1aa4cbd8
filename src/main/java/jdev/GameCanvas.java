/*
 * Drives the game's single MIDP screen. The constructor reads one packed resource file into offset
 * tables and keeps the image file as raw bytes; the loaders seek into those bytes and decode
 * images only while a reference count keeps them wanted. A worker thread started by the
 * constructor runs the intro countdown and then loops on `state`, where 100 is the main menu, 101
 * is play and 103 is a side view. Blocking menu, list and scroll loops run on that thread and
 * redraw through `refresh`, while `paint` draws the current state and then the active overlays.
 * Key events only record the held key for `pollKey`, except on the score and settings screens,
 * where the event thread acts on keys directly.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Frame set 4, drawn full screen by `paint` once `runAnimation` sets `loading`.
     */
    protected Vector loadingSprites;
    /**
     * Frame set 5, drawn over the closing bars of `transitionIn` once `animCounter` passes 25.
     */
    private Vector overlaySprites;
    protected int[] colorTable;
    /**
     * Part lists used when a frame entry has its top bit set. Each int packs a sprite index in
     * bits 20-30, an x offset plus 512 in bits 10-19 and a y offset plus 512 in bits 0-9.
     */
    protected int[][] spriteGroups;
    /**
     * One slot per offset in table 3. A slot holds an image only while its reference count is
     * positive and a load pass has run.
     */
    protected Image[] images;
    private byte[] imageRefCounts;
    /**
     * Indexes used here: 0 and 1 are the main and in-game menu lines, 2 is the help text, 3 is the
     * about text (cleared after wrapping), 4 holds the status and message lines, and 5 holds the
     * button labels.
     */
    protected String[] strings;
    protected Font font;
    /**
     * While true, `updateImageRefs` shows no progress bar; `run` sets it around the start-up
     * loads.
     */
    private boolean preloaded;
    /**
     * Frame set 2, which supplies the frame pieces, arrows, markers and digit strips.
     */
    public Vector uiSprites;
    /**
     * Starts as frame set 0 and becomes set 1 once the countdown ends or the menu is shown again.
     */
    private Vector introSprites;
    /**
     * Frame set 3, loaded only while the help screen is open.
     */
    protected Vector resultSprites;
    /**
     * Once set by `runAnimation`, `paint` covers every other layer with the loading frames.
     */
    protected boolean loading;
    protected int[] animDefaultDelays;
    protected int[][][] animFrames;
    protected boolean ready;
    protected boolean introPlayed;
    /**
     * Overlay frame shown during the closing bars; it advances by one on each paint up to 11.
     */
    private byte animFrame;
    protected boolean reverseRotation;
    private boolean paused;

    private GameEngine game;
    /**
     * Several values are shared: 3 is both STATE_LIST and STATE_PAUSE_MENU, and 1 is both
     * STATE_INTRO and STATE_START. Because `paint` and `run` switch on the value, either name
     * reaches the same branch. States 100, 101 and 103 are used as literals.
     */
    final static byte STATE_LIST = 3;
    final static byte STATE_INTRO = 1;
    final static byte STATE_RESULT = 2;
    final static byte STATE_TITLE = 0;
    final static byte STATE_HIGHSCORE = 5;
    final static byte STATE_PAUSE_MENU = 3;
    final static byte STATE_SETTINGS = 4;
    final static byte STATE_HELP = 6;
    final static byte STATE_START = 1;
    final static byte STATE_IDLE = 0;
    final static byte STATE_NAME = 7;
    final static byte STATE_PLAY_PREP = 2;
    /**
     * Negative device codes for the soft keys and directions, as produced by the midlet's key
     * conversion. `keyName` and the menus compare against these.
     */
    final static int KEY_OK = -8;
    public final static int KEY_DOWN = -2;
    public final static int KEY_LEFT = -3;
    final static int KEY_MENU = -9;
    public final static int KEY_RIGHT = -4;
    public final static int KEY_SOFT_LEFT = -6;
    public final static int KEY_SOFT_RIGHT = -7;
    public final static int KEY_FIRE = -5;
    public final static int KEY_UP = -1;
    final static byte FLAG_SCROLL = 2;
    final static byte FLAG_LOOP = 4;
    private final byte maxFrames = 4;
    private final byte levelIndex = 3;
    private final byte startValue = 0;
    private final byte lives = 2;
    private final byte startLevel = 1;
    final static byte FLAG_PAUSEABLE = 1;
    private final byte penaltyValue = 7;
    private final byte bonusValue = 5;
    private final byte speedLimit = 6;
    final static byte FLAG_REPEAT = 8;
    private final byte maxCount = 103;
    private final byte baseScore = 0;
    public final byte fieldTop = 100;
    private final byte fieldBottom = 101;
    private final byte fieldLeft = 1;
    /**
     * Controls whether OK and the left soft key may cancel `selectFromList`, and whether
     * `drawGameHud` draws the cancel marker.
     */
    private boolean cancelable;
    /**
     * Set by the constructor; together with a positive `loadProgress` it decides whether `paint`
     * draws the load bar.
     */
    private boolean firstRun;
    /**
     * In edit mode the next non-soft key pressed on the settings screen becomes the binding of the
     * highlighted row.
     */
    private boolean settingsMode = false;

    private TextField nameField;
    private Command okCommand;
    /**
     * While hidden, the main loop only sleeps; `showNotify` clears the flag and forces a full game
     * redraw.
     */
    private boolean hidden = false;
    /**
     * Ends the main loop in `run`; only the exit choice of the main menu sets it.
     */
    private boolean finished = false;

    /**
     * Defaults used unless the resource header has the display-settings bit, in which case the
     * constructor overwrites them.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte fontStyle = 0;

    /**
     * Pairs of converted key codes (from, to). `keyPressed` applies the first pair whose first
     * byte matches.
     */
    private byte[] keyMap = null;

    /**
     * Positive while the bars of `transitionIn` close; the open pass sets it to -1 and `paint`
     * draws the bars only for positive values.
     */
    private byte transitionKind;
    /**
     * Settings row: 0 to 3 are the key bindings in `reserveConfig`, 4 is sound and 5 is rotation
     * direction.
     */
    private byte menuCursor = 0;
    private int scrollStartY = 0;
    private int scrollEndY = 0;
    /**
     * -1 disables the stripe wipe; 0 to 3 choose the direction `paint` sweeps the stripes.
     */
    private byte transitionDir = -1;

    public int score = 0;
    private String[] aboutLines;
    /**
     * Converted code of the key currently held, or 0. `pollKey` hands it out and clears it after a
     * release.
     */
    private int heldKey = 0;
    /**
     * Shared tick counter. It counts down the start-up wait, chooses animation frames, drives
     * blinking and paces list arrows.
     */
    private int frameCounter = 0;
    /**
     * -1 marks a fresh press; `pollKey` returns no key while it is positive and resets it to 0
     * once it is negative.
     */
    private byte repeatCount = 0;
    private byte repeatDelay = 0;
    /**
     * Non-zero after a release. `pollKey` still returns the held key once and then clears it, so a
     * quick tap between two polls is not lost.
     */
    private int keyReleaseFlag = 0;
    /**
     * Step counter shared by the transition and animation loops and read by `paint` as a size or
     * frame index.
     */
    protected byte animCounter;
    /**
     * Load bar percentage. `updateImageRefs` raises it from 10 toward 100 and then sets it to -1,
     * so `paint` stops drawing the bar.
     */
    private byte loadProgress;
    private String imagePath;
    private String dataPath = "/res.png";
    private String[] settingsLabels = new String[]{"好啦", "修改", "完成"};
    private String[] optionLabels = new String[]{"向左", "向右", "翻轉", "加速"};
    public int[] reserveConfig = new int[]{KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN};
    private String settingsTitle = "鍵盤配置";
    private String[] rankHeaders = new String[]{"昵稱", "積分", "排名"};
    public byte state;
    /**
     * Flags of the active `runMenu` box: bits 0 to 2 choose the buttons and bit 3 asks for a game
     * redraw when it closes.
     */
    private byte menuFlags;
    private short boxWidth;
    private short boxHeight;
    private short boxY;

    private int[] menuIcon = null;

    /**
     * Geometry of the list drawn by `drawGameHud`. `listCursor` also serves as the scroll position
     * of text boxes, the help screen and the first row of the settings menu.
     */
    private int listX;
    private int listY;
    private byte listLength;
    protected byte lineHeight;
    private int listCursor;
    private int listCount;
    private byte optionCursor;

    /**
     * Non-null only while `runMenu` runs; `paint` draws the message box whenever it is set.
     */
    private String[] wrappedText = null;
    private String[] menuOptions = null;
    byte savedState;
    /**
     * Count of leading non-empty names in `scoreNames`; it is recounted before each score display.
     */
    public int scoreCount = 0;
    /**
     * Ten entries kept in descending score order by `insertScore`; an empty name ends the used
     * part.
     */
    protected String[] scoreNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
    protected int[] scoreValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private short scrollOffset = 0;

    private Thread gameThread;

    /**
     * Copy of the image file placed at the same positions as in the file, so the offsets in table
     * 3 can be skipped to directly.
     */
    private byte[] imageData;
    /**
     * Offset tables into the resource bytes. Table 1 locates sprite groups, 2 byte blobs, 3 image
     * entries, 4 frame sets and 5 stages.
     */
    private int[][] resourceIndex;
    /**
     * Whole resource file. The first four bytes are left unfilled so that stored offsets match
     * positions in the file.
     */
    private byte[] resourceData;
    /**
     * Two ints per sprite: image index and source position in the first, transform and size in the
     * second.
     */
    private int[] spriteTable;

    private CatMID midlet;
    /**
     * Non-null only while `selectFromList` runs; `drawGameHud` then draws these items as a list.
     */
    private String[] textLines = null;

    /**
     * Loads every table the screen needs before anything is shown, then starts the worker thread.
     * Any exception inside the try is caught and dropped, so later tables stay unset and the
     * thread does not start.
     */
    public GameCanvas(CatMID midlet) {
        imagePath = "/resimg.png";
        firstRun = true;
        font = Font.getFont(0, 0, 0);
        lineHeight = (byte) (font.getHeight() + 2);
        uiSprites = new Vector();
        introSprites = new Vector();
        resultSprites = new Vector();
        cancelable = true;
        loadingSprites = new Vector();
        overlaySprites = new Vector();
        try {
            setFullScreenMode(true);
            InputStream resourceStream = getClass().getResourceAsStream(dataPath);
            DataInputStream dataInputStream = new DataInputStream(resourceStream);
            // header: table count in the top byte, display settings flag in bit 23, data length below
            int header = dataInputStream.readInt();
            // Example: a header of 0x06800400 gives 6 offset tables, the display-settings bit set
            // and a total length of 1024 bytes.
            boolean hasDisplaySettings = (header >> 23 & 1) != 0;
            resourceIndex = new int[header >> 24][];
            // The length counts the 4 header bytes already read, so only length - 4 bytes remain
            // and they are placed from offset 4 onward.
            int length = header & 0x7fffff;
            resourceData = new byte[length];
            dataInputStream.readFully(resourceData, 4, length - 4);
            dataInputStream.close();
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(resourceData));
            // Skips the header slot so reading begins at the first offset table.
            data.skip(4L);
            for (int j = 0; j < resourceIndex.length; j++) {
                // Each table is a short count followed by that many ints.
                resourceIndex[j] = (int[]) readArray(data, 0, 1);
            }
            // Table 3 has one offset per image, so it fixes the sizes of both `images` and
            // `imageRefCounts`.
            images = new Image[resourceIndex[3].length];
            imageRefCounts = new byte[images.length];
            for (int i = 0; i < imageRefCounts.length; i++) {
                imageRefCounts[i] = 0;
            }
            // A string sits here in the file; it is read only to move past it.
            data.readUTF();
            strings = (String[]) readArray(data, 0, 0);
            colorTable = (int[]) readArray(data, 0, 1);
            // The sprite count is stored as a short and doubled to get two ints per sprite. The
            // array is then reread with that explicit count, which means no count prefix precedes
            // it.
            spriteTable = new int[data.readShort() << 1];
            spriteTable = (int[]) readArray(data, spriteTable.length, 1);
            short groupCount = data.readShort();
            spriteGroups = new int[groupCount][];
            for (int j = 0; j < groupCount; j++) {
                spriteGroups[j] = (int[]) readArray(data, 0, 1);
            }
            byte animationCount = data.readByte();
            animDefaultDelays = new int[animationCount];
            animFrames = new int[animationCount][][];
            for (int k = 0; k < animationCount; k++) {
                animDefaultDelays[k] = data.readInt();
                // The frame count is a single byte, while each frame's part list carries its own
                // short count.
                short frameCount = data.readByte();
                animFrames[k] = new int[frameCount][];
                for (int l = 0; l < frameCount; l++) {
                    animFrames[k][l] = (int[]) readArray(data, 0, 1);
                }
            }
            if (hasDisplaySettings) {
                fontStyle = data.readByte();
                screenWidth = data.readShort();
                screenHeight = data.readShort();
                byte keyCount = data.readByte();
                if (keyCount > 0) {
                    // The key map has no count prefix; `keyCount` pairs give `keyCount << 1` raw
                    // bytes.
                    keyMap = (byte[]) readArray(data, keyCount << 1, 3);
                }
            }
            data.close();
            InputStream imageStream = getClass().getResourceAsStream(imagePath);
            DataInputStream imageInput = new DataInputStream(imageStream);
            // The first int of the image file is its full length including itself. The buffer gets
            // four spare bytes, and the data is placed from offset 4 so that file offsets index it
            // directly.
            int len = imageInput.readInt();
            imageData = new byte[len + 4];
            imageInput.readFully(imageData, 4, len - 4);
            imageInput.close();
            this.midlet = midlet;
            RecordManager records = new RecordManager();
            // A stored value of 1 in record 1 sets `PaymentForm.unlocked` for the session.
            int record = records.readRecord(1);
            records.closeStore();
            if (record == 1) {
                PaymentForm.unlocked = true;
            }
            // Intro frames and their images are loaded before the thread starts, so the first
            // countdown paint has something to draw.
            loadFrames(0, introSprites, true);
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ex) {
        }
        // Runs even when loading threw, so the canvas still goes full screen.
        setFullScreenMode(true);
    }

    /**
     * A positive step opens: `animCounter` falls from 54 toward 0 with a partial game redraw on
     * each frame, then `transitionKind` is set to -1 and a wider redraw is requested. A negative
     * step closes: `animCounter` climbs from 1 past 55, and `paint` grows black bars of height
     * `animCounter * 2` from the top and bottom. For example, a step of -5 gives 12 frames of 10
     * ms.
     */
    void transitionIn(int step) {
        if (step > 0) {
            animCounter = 54;
            while (animCounter >= 0) {
                game.mapDirty = 3;
                refresh();
                sleepFor(20);
                animCounter -= step;
            }
            transitionKind = -1;
            game.mapDirty = 35;
            return;
        }
        scrollStartY = 0;
        scrollEndY = screenHeight - 2;
        transitionKind = 1;
        animCounter = 1;
        while (animCounter <= 55) {
            refresh();
            sleepFor(10);
            animCounter -= step;
        }
    }

    /**
     * Blocks for (to - from) frames of 100 ms while `paint` shows the loading frames. `paint` adds
     * the start prompt once `animCounter` reaches `game.phase * 5 + 5` and the level has started.
     */
    void runAnimation(byte from, byte to) {
        loading = true;
        for (animCounter = from; animCounter < to; animCounter++) {
            refresh();
            sleepFor(100);
        }
    }

    /**
     * Runs on the event thread, because the main loop does nothing while the settings state is
     * active. The right soft key toggles sound on row 4 and rotation on row 5; on any other row it
     * toggles edit mode. The left soft key restores `savedState` and forces one full game redraw.
     */
    protected void onSettingsKey(int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                if (menuCursor == optionLabels.length) {
                    toggleSound();
                    repaint();
                    return;
                }
                if (menuCursor == optionLabels.length + 1) {
                    reverseRotation = !reverseRotation;
                    repaint();
                    return;
                }
                settingsMode = !settingsMode;
                repaint();
                return;
            case KEY_SOFT_LEFT:
                resetInputState();
                state = savedState;
                game.placed = true;
                game.mapDirty = 47;
                refresh();
                game.placed = false;
                return;
            default:
                // Edit mode can only be switched on from rows 0 to 3, and while it is on the arrow
                // keys are stored as bindings rather than moving the cursor. As a result the index
                // stays within `reserveConfig`.
                if (settingsMode) {
                    reserveConfig[menuCursor] = key;
                } else if (key == KEY_UP) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        // The cursor wraps over six rows, the four bindings plus sound and
                        // rotation.
                        menuCursor = (byte) (reserveConfig.length + 1);
                    }
                } else if (key == KEY_DOWN) {
                    menuCursor++;
                    if (menuCursor > reserveConfig.length + 1) {
                        menuCursor = 0;
                    }
                }
                // Keeps the highlighted row inside the window starting at `listCursor`. With a
                // font height of 12, a row is 13 px and the window is (208 - 26) / 13 - 1 = 13
                // rows, so a cursor at row 14 moves the window to start at row 1.
                if (listCursor > menuCursor) {
                    listCursor = menuCursor;
                } else {
                    int rowHeight = font.getHeight() + 1;
                    int visibleRows = (208 - rowHeight * 2) / rowHeight - 1;
                    if (listCursor + visibleRows < menuCursor) {
                        listCursor = menuCursor - visibleRows;
                    }
                }
                repaint();
                return;
        }
    }

    /**
     * Handles a key on the score screen directly on the event thread. The right soft key leaves:
     * it sets `returnState`, queues a repaint and then settles on the main menu (100). A repaint
     * only queues a paint, so the screen is drawn in whatever state is current when the paint
     * runs.
     */
    private boolean onScoreTableKey(int key, byte returnState) {
        switch (key) {
            case KEY_SOFT_RIGHT: {
                state = returnState;
                game.mapDirty = 127;
                repaint();
                state = 100;
                return false;
            }
            case KEY_DOWN: {
                int rowHeight = font.getHeight() + 1;
                // Highest first row that still fills the screen. For example, with a height of 128
                // and 13 px rows, 8 rows fit, so 10 scores allow an offset of at most 2.
                int maxOffset = scoreCount - (screenHeight - rowHeight - 3) / rowHeight;
                if (scrollOffset < maxOffset) {
                    ++scrollOffset;
                    repaint();
                }
                break;
            }
            case KEY_UP: {
                if (scrollOffset > 0) {
                    --scrollOffset;
                }
                repaint();
                break;
            }
        }
        return true;
    }

    /**
     * Flags 8 show no buttons, so any confirm or soft key closes the box (result 4); bit 3 redraws
     * the game afterwards.
     */
    void showMessage(String s, int[] icon) {
        runMenu(s, 8, 0, null, icon);
    }

    /**
     * Flags 11 show both buttons and redraw afterwards. The result is true only when the left soft
     * key or fire returns 1.
     */
    boolean promptInput(String s) {
        return runMenu(s, 11, 0, null, null) == 1;
    }

    protected void resetInputState() {
        keyReleaseFlag = 0;
        heldKey = 0;
        repeatCount = 0;
        repeatDelay = 0;
    }

    /**
     * OK keeps the typed name as the default for the next prompt and records the score. Any other
     * command returns to the canvas without recording it.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            GameEngine.resourcePrefix = nameField.getString();
            okCommand = null;
            nameField = null;
            showResult(GameEngine.resourcePrefix, score);
            return;
        }
        showScreen(this);
    }

    /**
     * A null name only redisplays the table; an empty name is replaced by a fixed default label
     * before insertion. The table is saved, recounted and shown, with the current state kept in
     * `savedState` for the way back.
     */
    public void showResult(String name, int value) {
        if (name != null) {
            if (name.length() == 0) {
                name = "\u73a9\u5bb6";
            }
            insertScore(value, name);
        }
        game.saveGame(0);
        scoreCount = 0;
        while (scoreCount < scoreNames.length && scoreNames[scoreCount].length() > 0) {
            scoreCount++;
        }
        savedState = state;
        state = STATE_HIGHSCORE;
        scrollOffset = 0;
        showScreen(this);
    }

    /**
     * Shows a form with the score and a name field of at most 5 characters, prefilled with the
     * last name. The OK command has type 6 (STOP) and is matched by identity in `commandAction`,
     * while the second command (CANCEL) only returns to the canvas.
     */
    public void showScoreForm() {
        Form form = new Form("積分");
        score = game.score;
        form.append(new StringItem("", "您的得分:" + score + "分"));
        nameField = new TextField("您的昵稱:", GameEngine.resourcePrefix, 5, 0);
        form.append(nameField);
        form.setCommandListener(this);
        okCommand = new Command("確定", 6, 1);
        form.addCommand(okCommand);
        form.addCommand(new Command("取消", 3, 1));
        showScreen(form);
        repaint();
    }

    /**
     * Blocks the game thread until OK, either soft key or fire is pressed. The arrows move
     * `listCursor` over `lineCount` positions without wrapping, at one step per 50 ms tick while a
     * key is held. `game.placed` is true only for the refresh that follows leaving, because it is
     * cleared after each tick.
     */
    private void runScrollView(int lineCount, byte returnState) {
        int done = 0;
        listCount = lineCount;
        listCursor = 0;
        frameCounter = 0;
        refresh();
        while (done == 0) {
            int pollKey = pollKey();
            if (pollKey != 0) {
                listCursor = moveCursor(listCursor, lineCount, pollKey, 2);
                switch (pollKey) {
                    case KEY_OK:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        done = 1;
                        state = returnState;
                        resetInputState();
                        game.placed = true;
                        game.mapDirty = 47;
                        break;
                    default:
                        break;
                }
                refresh();
            }
            ++frameCounter;
            sleepFor(50);
            game.placed = false;
        }
    }

    /**
     * The index comes from whichever list was open. In play (state 101) choices 0, 1 and 2 mean
     * about, settings and an engine reset; from the main menu they mean continue, story mode and
     * endless mode. Choices 3 to 7 are about, settings, scores, help and leave or exit, and -1
     * (cancel) falls to default.
     */
    private void handleMenuSelection(int selection) {
        switch (selection) {
            case 0: {
                if (state == 101) {
                    byte previousState = state;
                    state = 3;
                    // Scroll range is the wrapped about lines plus 5 minus the rows that fit. For
                    // example, 12 lines with 14 px rows on a 128 px screen give 12 + 5 - 9 = 8.
                    int lineCount = aboutLines.length + 5 - screenHeight / lineHeight;
                    if (lineCount < 0) {
                        lineCount = 0;
                    }
                    runScrollView(lineCount, previousState);
                    break;
                }
                refresh();
                clearVector(introSprites);
                game.storyMode = true;
                // If continuing fails, a message is shown and a new game is tried. If that also
                // fails, the intro frames return and the menu stays, since `state` is not changed.
                if (!game.loadGame(state == 101, 1)) {
                    showMessage(getLine(strings[4], 2), null);
                    if (!game.newGame()) {
                        loadFrames(1, introSprites, true);
                        break;
                    }
                    state = 101;
                }
                game.score = 0;
                PaymentForm.alertShown = false;
                // Lives start at 6 minus the stage phase, so later phases begin with fewer lives.
                game.lives = (byte) (6 - game.phase);
                game.reset();
                state = 101;
                break;
            }
            case 1: {
                if (state == 101) {
                    savedState = state;
                    state = STATE_SETTINGS;
                    settingsMode = false;
                    menuCursor = 0;
                    listCursor = 0;
                    repaint();
                    break;
                }
                refresh();
                clearVector(introSprites);
                game.storyMode = true;
                PaymentForm.alertShown = false;
                if (game.newGame()) {
                    game.register(0, 6, true);
                    state = 101;
                    break;
                }
                showMessage(getLine(strings[4], 3), null);
                break;
            }
            case 2: {
                if (state == 101) {
                    // From the in-game menu, this choice resets the engine and halts it instead of
                    // starting a mode.
                    game.reset();
                    game.halted = true;
                    break;
                }
                refresh();
                clearVector(introSprites);
                game.storyMode = false;
                ready = true;
                PaymentForm.alertShown = false;
                if (game.newGame()) {
                    game.register(0, 10, true);
                    state = 101;
                    break;
                }
                showMessage(getLine(strings[4], 3), null);
                break;
            }
            case 3: {
                byte previousState = state;
                state = 3;
                int lineCount = aboutLines.length + 5 - screenHeight / lineHeight;
                if (lineCount < 0) {
                    lineCount = 0;
                }
                runScrollView(lineCount, previousState);
                break;
            }
            case 4: {
                savedState = state;
                state = STATE_SETTINGS;
                settingsMode = false;
                menuCursor = 0;
                listCursor = 0;
                repaint();
                break;
            }
            case 5: {
                byte previousState = state;
                state = STATE_HIGHSCORE;
                int lineCount = scoreNames.length + 1 - screenHeight / lineHeight;
                if (lineCount < 0) {
                    lineCount = 0;
                }
                scoreCount = 0;
                while (scoreCount < scoreNames.length && scoreNames[scoreCount].length() > 0) {
                    scoreCount++;
                }
                runScrollView(lineCount, previousState);
                break;
            }
            case 6: {
                byte previousState = state;
                state = STATE_HELP;
                loadFrames(3, resultSprites, true);
                short[] bounds = new short[]{0, 0, 0, 0};
                sampleBounds(0, 0, resultSprites, 0, bounds);
                // Rows of the help screen (sprite height plus 4, in lines, plus the help text
                // lines) minus the rows that fit, plus 1. For example, a 40 px sprite, 14 px
                // lines, 10 text lines and a 128 px screen give 3 + 10 - 9 + 1 = 5, which becomes
                // 6. A result of 0 also becomes 1.
                int lineCount = (4 + bounds[3] - bounds[1]) / lineHeight + splitLines(strings[2]).length
                        - screenHeight / lineHeight + 1;
                if (lineCount < 0) {
                    lineCount = 0;
                } else {
                    ++lineCount;
                }
                runScrollView(lineCount, previousState);
                // Help frames are released as soon as the view closes, which drops their image
                // references.
                clearVector(resultSprites);
                break;
            }
            case 7: {
                if (state == 101) {
                    // Leaving a running game goes back to the menu only if the engine agrees;
                    // otherwise play continues.
                    if (game.leaveGame(true)) {
                        loadFrames(1, introSprites, true);
                        state = 100;
                    }
                    break;
                }
                // Exiting from the main menu saves the game and settings and drops stage
                // references before asking the midlet to exit.
                game.saveGame(0);
                game.saveSettings();
                releaseGameState(game);
                finished = true;
                CatMID.exitApp();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the settings screen from row `listCursor` down. The highlighted row gets a filled bar
     * and an arrow; the bottom labels show the first settings label and either the second or the
     * third, depending on edit mode. Rows are not clipped at the bottom, so `onSettingsKey` keeps
     * the cursor row inside its window.
     */
    private void drawSettingsMenu(Graphics graphics) {
        int width = screenWidth;
        int height = screenHeight;
        int rowHeight = font.getHeight() + 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        int titleX = 4;
        int bottomRow = height - rowHeight - titleX;
        drawLabel(2, screenHeight, graphics, settingsLabels[0], false, 16777135);
        String s;
        if (settingsMode) {
            s = settingsLabels[2];
        } else {
            s = settingsLabels[1];
        }
        drawLabel(screenWidth - 2, screenHeight, graphics, s, true, 16777135);
        int titleY = 2;
        graphics.setColor(16777135);
        graphics.drawString(settingsTitle, titleX, titleY, 16 | 4);
        int lineY = titleY + rowHeight;
        graphics.drawLine(0, lineY, width, lineY);
        int rowY = lineY + 1;
        for (int j = listCursor; j <= optionLabels.length + 1; ++j) {
            if (j == menuCursor) {
                graphics.setColor(5197663);
                graphics.fillRect(0, rowY, width, rowHeight);
                drawVectorSprite(graphics, uiSprites, 2, rowY + (rowHeight >> 1) + 2, 1, 1);
                graphics.setColor(16760767);
            } else {
                graphics.setColor(16777215);
            }
            if (j < optionLabels.length) {
                // Each binding row shows its action label followed by the bound key's name in
                // brackets.
                graphics.drawString(optionLabels[j] + "[" + keyName(reserveConfig[j]) + "]", 12, rowY + 1,
                        16 | 4);
            }
            if (j == optionLabels.length) {
                graphics.drawString("音效[" + (game.soundOn ? "開" : "關") + "]", 12, rowY + 1, 16 | 4);
            } else if (j == optionLabels.length + 1) {
                graphics.drawString("翻轉方向[" + (reverseRotation ? "順時針" : "逆時針") + "]", 12, rowY + 1,
                        16 | 4);
            }
            rowY += rowHeight;
        }
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the text lands on top. The anchor is
     * TOP|LEFT.
     */
    static void drawShadowText(String s, int x, int y, Graphics graphics, int color, int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(s, x + 1, y + 1, 16 | 4);
        graphics.setColor(color);
        graphics.drawString(s, x, y, 16 | 4);
    }

    /**
     * Frame 0 fills the background first. Parts 0 to 3 of the chosen UI frame are the corners, and
     * parts 4 to 7 are edge pieces repeated every 10 px along the top and bottom and every 8 px
     * down the sides.
     */
    protected void drawFrame(Graphics graphics, int x, int y, int width, int height, int color, int frame) {
        if (frame == 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
        drawVectorSprite(graphics, uiSprites, x, y, frame, 0);
        drawVectorSprite(graphics, uiSprites, x + width, y, frame, 1);
        drawVectorSprite(graphics, uiSprites, x + width, y + height - 1, frame, 2);
        drawVectorSprite(graphics, uiSprites, x, y + height - 1, frame, 3);
        for (int i = 10; i < width - 10; i += 10) {
            drawVectorSprite(graphics, uiSprites, i + x, y, frame, 4);
            drawVectorSprite(graphics, uiSprites, i + x, y + height + 4, frame, 6);
        }
        for (int j = 8; j < height - 8; j += 8) {
            drawVectorSprite(graphics, uiSprites, x, y + j, frame, 7);
            drawVectorSprite(graphics, uiSprites, width + x + 5, y + j, frame, 5);
        }
    }

    /**
     * The frame index is taken modulo the frame count, so ever-growing tick counters cycle through
     * the animation. A negative `part` draws every part; otherwise only that one is drawn.
     */
    void drawSpriteGroup(Graphics graphics, int[] frames, int x, int y, int frame,
            int part, short[] clip) {
        int[] parts = new int[]{frames[frame % frames.length]};
        // a set top bit refers to a group of sprite parts
        if (parts[0] >> 31 != 0) {
            parts = spriteGroups[parts[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                // For example, the part 0x3815FE draws sprite 3 at x + 5 and y - 2, since the
                // offset fields are 517 and 510 and both are biased by 512.
                drawSprite(graphics, parts[i] >> 20 & 2047,
                        x + ((parts[i] >> 10 & 1023) - 512),
                        y + ((parts[i] & 1023) - 512), clip, 0);
            }
        }
    }

    /**
     * Draws sprite `sprite` centered on (x, y) by clipping to the sprite's rectangle and drawing
     * the whole atlas image shifted so the source region falls inside the clip. `offsetX` moves
     * the source region right; `drawNumber` uses this to select a glyph.
     */
    void drawSprite(Graphics graphics, int sprite, int x, int y, short[] clip, int offsetX) {
        int index = sprite << 1;
        Image image = images[spriteTable[index] >> 24 & 255];
        // The source coordinates are stored with a bias of 2048 so they can be negative.
        int srcX = (spriteTable[index] >> 12 & 4095) - 2048 + offsetX;
        int srcY = (spriteTable[index] & 4095) - 2048;
        int transform = spriteTable[index + 1] >> 24 & 255;
        int width = spriteTable[index + 1] >> 12 & 4095;
        int height = spriteTable[index + 1] & 4095;
        if (image == null) {
            return;
        }
        // For example, a 10 by 6 sprite at (50, 40) covers x 45 to 55 and y 37 to 43 before the
        // optional clip.
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        int clipLeft = left;
        int clipTop = top;
        int clipRight = width + clipLeft;
        int clipBottom = height + clipTop;
        // `clip` is [left, top, right, bottom]; the drawn area is its intersection with the sprite
        // rectangle.
        if (clip != null) {
            if (clipLeft < clip[0]) {
                clipLeft = clip[0];
            }
            if (clipTop < clip[1]) {
                clipTop = clip[1];
            }
            if (clipRight > clip[2]) {
                clipRight = clip[2];
            }
            if (clipBottom > clip[3]) {
                clipBottom = clip[3];
            }
        }
        if (clipRight <= clipLeft || clipBottom <= clipTop) {
            return;
        }
        if (clipLeft >= screenWidth || clipTop >= screenHeight) {
            return;
        }
        if (clipRight <= 0 || clipBottom <= 0) {
            return;
        }
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // Only transform 0 is drawn; any other value prints a message and draws nothing.
        switch (transform) {
            case 0: {
                graphics.drawImage(image, left - srcX, top - srcY, 16 | 4);
                break;
            }
            default: {
                System.out.println("Error Image");
                break;
            }
        }
        // Restores the full-screen clip so that later drawing is not limited to the sprite area.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Style bit 0 draws a raised panel in `color`, lighter on the top and left edges and darker on
     * the bottom and right. Bit 1 adds a darker outline. Without bit 0 it draws a sunken panel
     * with a fixed fill and reversed edge shading.
     */
    void drawPanel(int x, int y, int width, int height, Graphics graphics, int style, int color) {
        if ((style & 0x1) != 0x0) {
            if ((style & 0x2) != 0x0) {
                setTintColor(graphics, color, -120);
                graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            setTintColor(graphics, color, 40);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setTintColor(graphics, color, -60);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        } else {
            graphics.setColor(12079);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            setTintColor(graphics, color, -60);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setTintColor(graphics, color, 40);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }

    /**
     * `bottom` is the label's bottom edge. `x` is its left edge, or its right edge when
     * `alignRight` is set. The panel is 8 px wider and 4 px taller than the text.
     */
    void drawLabel(int x, int bottom, Graphics graphics, String text, boolean alignRight, int color) {
        int width = font.stringWidth(text) + 8;
        int height = lineHeight + 4;
        if (alignRight) {
            x -= width;
        }
        int top = bottom - height;
        drawPanel(x, top, width, height, graphics, 3, color);
        drawShadowText(text, x + 4, top + 3, graphics, 4144959, 16777215);
    }

    /**
     * The box is 16 px wider than the widest item. A negative x or y centers it, and a
     * non-positive `visible` shows every item. The frame style is picked at random from 3 to 8 on
     * each paint, so the border animates.
     */
    protected void drawList(Graphics graphics, String[] items, int x, int y, int visible, int tick) {
        int[] widths = new int[items.length];
        int width = measureWidths(items, widths) + 16;
        if (visible <= 0) {
            visible = items.length;
        }
        byte lineHeight = this.lineHeight;
        int height = lineHeight * visible;
        if (x < 0) {
            x = screenWidth - width >> 1;
        }
        if (y < 0) {
            y = screenHeight - height >> 1;
        }
        drawFrame(graphics, x, y, width, height, 15466420, 3 + game.nextRandom(6));
        // Once the cursor passes the window, it stays on the last visible row. Item indexes wrap
        // modulo the item count.
        int first = listCursor - visible + 1;
        if (first < 0) {
            first = 0;
        }
        int lineY = y + 1;
        int centerX = x + width / 2;
        for (int k = 0; k < visible; ++k) {
            int index = (k + first) % items.length;
            drawShadowText(items[index], centerX - widths[index] / 2, lineY, graphics,
                    (index == listCursor) ? 12845056 : 1064767, 13619151);
            if (index == listCursor) {
                // The arrows pulse 1 to 3 px away from the text every two ticks. For example, tick
                // 5 gives 5 / 2 % 3 + 1 = 3.
                int offset = tick / 2 % 3 + 1 + widths[index] / 2;
                drawVectorSprite(graphics, uiSprites, centerX - offset, lineY + lineHeight / 2, 2, 0);
                drawVectorSprite(graphics, uiSprites, centerX + offset, lineY + lineHeight / 2, 2, 1);
            }
            lineY += lineHeight;
        }
    }

    /**
     * The icon is drawn with its bounding box at the box's top-left corner, and the text is
     * indented by the icon's width. Text is clipped to the box and starts at line `first`.
     */
    void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int first,
            int[] icon) {
        drawFrame(graphics, x, y, width, height, 15466420, 0);
        int textOffset = 0;
        if (icon != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            computeSpriteBounds(0, 0, icon[0], bounds, -1);
            drawSpriteGroup(graphics, icon, x - bounds[0], y - bounds[1], frameCounter, -1, null);
            textOffset += bounds[2] - bounds[0];
        }
        graphics.setClip(x, y, width, height);
        int lineY = y + 1;
        int visible = height / lineHeight;
        // While a `runMenu` box with buttons is open, one row is kept free for the button labels.
        if (wrappedText != null && (menuFlags & 0x7) != 0x0) {
            --visible;
        }
        for (int i = 0; i < visible; ++i) {
            int index = i + first;
            if (index >= lines.length) {
                break;
            }
            if (i > 0) {
                graphics.setColor(13755801);
                graphics.drawLine(x + textOffset, lineY - 1, x + width - 1, lineY - 1);
            }
            // lines starting with '#' are headings
            if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
                ++lineY;
                drawShadowText(lines[index].substring(1), x + textOffset + 1, lineY, graphics, 127,
                        13619151);
                ++lineY;
            } else {
                drawShadowText(lines[index], textOffset + x + 1, lineY, graphics, 24320, 13619151);
            }
            lineY += lineHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The up and down scroll markers appear only when there is more text above or below the
        // current position.
        if (listCursor > 0) {
            drawVectorSprite(graphics, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (listCursor + 1 < listCount) {
            drawVectorSprite(graphics, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    /**
     * Draws the score table with the rank in the third column. For example, a 128 px screen gives
     * columns at x 4, 48 and 94. Rows alternate between two colors and stop before the bottom
     * margin.
     */
    private void drawScoreBoard(Graphics graphics) {
        drawFrame(graphics, 2, 2, screenWidth - 4, screenHeight - 4, 16735911, 0);
        int width = screenWidth - 8;
        int bottom = screenHeight - 8;
        int scoreX = width * 2 / 5;
        int rankX = scoreX + (width - scoreX) / 2 + 10;
        int headerY = 4;
        int rowHeight = font.getHeight() + 1;
        int[] rowColors = new int[]{15724543, 16777199};
        drawPanel(4, headerY, width, rowHeight + 3, graphics, 1, 16777199);
        drawShadowText(rankHeaders[0], 5, headerY + 1, graphics, 0, 16777215);
        drawShadowText(rankHeaders[1], scoreX, headerY + 1, graphics, 0, 16777215);
        drawShadowText(rankHeaders[2], rankX, headerY + 1, graphics, 0, 16777215);
        int rowY = headerY + (rowHeight + 3);
        for (int j = scrollOffset; j < scoreCount; ++j) {
            graphics.setColor(rowColors[j % 2]);
            graphics.fillRect(4, rowY, width, rowHeight);
            graphics.setColor(0);
            graphics.drawString(scoreNames[j], 4, rowY + 1, 16 | 4);
            graphics.setColor(rowColors[j % 2]);
            // Refilling the score column's background covers any part of a long name that runs
            // into it.
            graphics.fillRect(scoreX - 2, rowY, width - scoreX + 2, rowHeight);
            graphics.setColor(0);
            graphics.drawString("" + scoreValues[j], scoreX, rowY + 1, 16 | 4);
            graphics.drawString("" + (j + 1), rankX, rowY + 1, 16 | 4);
            rowY += rowHeight;
            if (rowY >= bottom) {
                break;
            }
        }
        drawVectorSprite(graphics, uiSprites, screenWidth - 1, screenHeight - 1, 1, 3);
    }

    /**
     * With no list open, two corner markers are drawn. While `selectFromList` runs, a different
     * marker is drawn, the cancel marker appears only when cancelling is allowed, and the list is
     * drawn on top.
     */
    private void drawGameHud(Graphics graphics) {
        if (textLines == null) {
            drawVectorSprite(graphics, uiSprites, screenWidth - 10, screenHeight - 1, 1, 0);
            drawVectorSprite(graphics, uiSprites, 9, screenHeight - 1, 1, 3);
        } else {
            drawVectorSprite(graphics, uiSprites, screenWidth - 10, screenHeight - 1, 1, 1);
            if (cancelable) {
                drawVectorSprite(graphics, uiSprites, 9, screenHeight - 1, 1, 3);
            }
            drawList(graphics, textLines, listX, listY, listLength, frameCounter);
        }
    }

    /**
     * Draws digits and the characters '-', '/' and '+' from a glyph strip in UI frame entry 9, 10
     * or 12, chosen by style 0, 1 or 2, with glyphs 5, 8 or 12 px apart in the strip. Every
     * character advances x by 6, and `alignRight` moves the start left by 6 per character so the
     * text ends at x.
     */
    protected void drawNumber(Graphics graphics, int x, int y, String str, boolean alignRight, short[] clip,
            int style) {
        if (alignRight) {
            x -= str.length() * 6;
        }
        int[] frames = (int[]) uiSprites.elementAt(1);
        if (frames.length < 4) {
            return;
        }
        int frameIndex = 9;
        int glyphWidth = 5;
        if (style == 1) {
            frameIndex = 10;
            glyphWidth = 8;
        }
        if (style == 2) {
            frameIndex = 12;
            glyphWidth = 12;
        }
        int sprite = frames[frameIndex] >> 20 & 2047;
        int offsetX = (frames[frameIndex] >> 10 & 1023) - 512;
        int offsetY = (frames[frameIndex] & 1023) - 512;
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            // '0' to '9' map to glyphs 0 to 9 and the three symbols to 10 to 12. Any other
            // character leaves a blank 6 px gap. For example, in style 1 the '2' of "12" is read
            // 16 px into the strip.
            int glyph = ch - 48;
            switch (ch) {
                case '+':
                    glyph = 12;
                    break;
                case '-':
                    glyph = 10;
                    break;
                case '/':
                    glyph = 11;
                    break;
                default:
                    break;
            }
            if (glyph >= 0 && glyph <= 12) {
                int glyphOffset = glyph * glyphWidth;
                int entry = glyph << 1;
                int saved = spriteTable[entry];
                drawSprite(graphics, sprite, offsetX + x, offsetY + y, clip, glyphOffset);
                spriteTable[entry] = saved;
                x += 6;
            } else {
                x += 6;
            }
        }
    }

    /**
     * Element 1 of a loaded frame vector is the frame array (element 0 is its image list), so a
     * vector with fewer than two elements draws nothing.
     */
    void drawVectorSprite(Graphics graphics, Vector vector, int x, int y, int frame, int part) {
        if (vector.size() < 2) {
            return;
        }
        drawSpriteGroup(graphics, (int[]) vector.elementAt(1), x, y, frame, part, null);
    }

    /**
     * "%d" with a digit d inserts args[d], and a missing or null argument inserts nothing; '%'
     * before any other character keeps that character, so "%%" gives "%". For example, "Lv %0"
     * with {"3"} gives "Lv 3".
     */
    String formatString(String s, String[] args) {
        String result = "";
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            if (ch != '%') {
                result += ch;
            } else {
                i++;
                char next = s.charAt(i);
                if (next >= '0' && next <= '9') {
                    int index = next - '0';
                    if (index < args.length && args[index] != null) {
                        result += args[index];
                    }
                } else {
                    result += next;
                }
            }
        }
        return result;
    }

    /**
     * Empties the engine's piece lists and stage data. Its image references are decremented
     * without freeing images; they are freed on the next pass that uses mode bit 1.
     */
    void releaseGameState(GameEngine g) {
        g.pieceVisuals.removeAllElements();
        g.activeRestored.removeAllElements();
        updateImageRefs(g.imageRefs, 0);
        g.imageRefs = null;
        g.caption = null;
        g.layout = null;
        g.masks = null;
        g.tiles = null;
        g.levelStrings = null;
        g.levelScripts = null;
        g.grid = null;
    }

    /**
     * Element 0 of a frame vector is its image list, so its references are released before the
     * vector is emptied.
     */
    void clearVector(Vector vector) {
        if (vector.size() > 0) {
            updateImageRefs((short[]) vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }

    /**
     * Writes into `bounds` ([left, top, right, bottom]) the union of the chosen parts' rectangles,
     * offset by (x, y). If the group is empty or no part matches `part`, `bounds` is left
     * unchanged.
     */
    void computeSpriteBounds(int x, int y, int frame, short[] bounds, int part) {
        short[] partBounds = new short[]{0, 0, 0, 0};
        int[] parts = new int[]{frame};
        boolean first = false;
        if (frame >> 31 != 0) {
            parts = spriteGroups[frame & Integer.MAX_VALUE];
        }
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
                int sprite = parts[i] >> 20 & 2047;
                int offsetX = (parts[i] >> 10 & 1023) - 512;
                int offsetY = (parts[i] & 1023) - 512;
                if (!first) {
                    computeBounds(x + offsetX, y + offsetY, sprite, bounds);
                    first = true;
                } else {
                    computeBounds(x + offsetX, y + offsetY, sprite, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }
                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }
                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }
                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }
    }

    /**
     * The rectangle is centered on (x, y), matching how `drawSprite` places a sprite. For example,
     * a 10 by 6 sprite at the origin gives -5, -3, 5, 3.
     */
    void computeBounds(int x, int y, int sprite, short[] bounds) {
        int index = sprite << 1;
        int width = spriteTable[index + 1] >> 12 & 4095;
        int height = spriteTable[index + 1] & 4095;
        bounds[0] = (short) (x - (width >> 1));
        bounds[1] = (short) (y - (height >> 1));
        bounds[2] = (short) (bounds[0] + width);
        bounds[3] = (short) (bounds[1] + height);
    }

    /**
     * Uses the same modulo frame selection as `drawSpriteGroup`, so the bounds match the frame
     * that is drawn for the same counter.
     */
    void sampleBounds(int x, int y, Vector vector, int frame, short[] bounds) {
        if (vector.size() < 2) {
            return;
        }
        int[] frames = (int[]) vector.elementAt(1);
        computeSpriteBounds(x, y, frames[frame % frames.length], bounds, -1);
    }

    /**
     * Called once per loop tick on the game thread. A held key is returned on every poll, so loops
     * that poll get auto-repeat at their tick rate. Calling `resetInputState` after handling a key
     * stops the repeat until the next press.
     */
    protected int pollKey() {
        int key = 0;
        if (repeatDelay > 0) {
            --repeatDelay;
        }
        if (repeatCount > 0) {
            --repeatCount;
            key = 0;
        } else if (heldKey != 0) {
            key = heldKey;
            if (repeatCount < 0) {
                repeatCount = 0;
            }
        }
        if (keyReleaseFlag != 0) {
            keyReleaseFlag = 0;
            heldKey = 0;
            repeatCount = 0;
            repeatDelay = 0;
        }
        return key;
    }

    /**
     * Returns the widest item's width and, when `widths` is given, fills in each item's width. A
     * null array gives 0.
     */
    int measureWidths(String[] items, int[] widths) {
        if (items == null) {
            return 0;
        }
        int max = font.stringWidth(items[0]);
        if (widths != null) {
            widths[0] = max;
        }
        for (int i = 1; i < items.length; ++i) {
            int stringWidth = font.stringWidth(items[i]);
            if (widths != null) {
                widths[i] = stringWidth;
            }
            if (max < stringWidth) {
                max = stringWidth;
            }
        }
        return max;
    }

    /**
     * Blocks until a choice is made and returns the highlighted index. OK and left soft key cancel
     * with -1 only when cancelable is set; otherwise they are ignored. drawGameHud reads the
     * cancelable flag to draw the cancel marker.
     */
    int selectFromList(String[] textLines, int visible, int x, int y, boolean cancelable) {
        // `listLength` is a byte, so the visible count is first limited to the number of items.
        if (visible > textLines.length) {
            visible = textLines.length;
        }
        this.cancelable = cancelable;
        this.textLines = textLines;
        listCursor = 0;
        frameCounter = 0;
        listLength = (byte) visible;
        listX = x;
        listY = y;
        game.mapDirty = 47;
        resetInputState();
        boolean running = true;
        while (running) {
            ++frameCounter;
            int pollKey = pollKey();
            if (pollKey != 0) {
                // Flags 7 accept both arrow axes and wrap around the ends.
                listCursor = moveCursor(listCursor, this.textLines.length, pollKey, 7);
                switch (pollKey) {
                    case KEY_OK:
                    case KEY_SOFT_LEFT: {
                        if (!this.cancelable) {
                            break;
                        }
                        running = false;
                        listCursor = -1;
                        break;
                    }
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE: {
                        running = false;
                        break;
                    }
                    default:
                        break;
                }
                // Input is cleared after every handled key, so holding an arrow moves the cursor
                // only once per press.
                resetInputState();
            }
            if (running) {
                game.mapDirty = 47;
                refresh();
                sleepFor(10);
            }
        }
        resetInputState();
        this.textLines = null;
        game.mapDirty = 47;
        // The main menu list (state 100) skips the closing refresh; the chosen action redraws on
        // its own.
        if (state != 100) {
            refresh();
        }
        game.placed = false;
        return listCursor;
    }

    /**
     * An index out of range gives null; a negative line gives the whole string.
     */
    String getString(int index, int line) {
        if (index >= 0 && index < strings.length) {
            if (line < 0) {
                return strings[index];
            }
            return getLine(strings[index], line);
        }
        return null;
    }

    String getLine(String s, int line) {
        while (s.length() > 0) {
            int index = s.indexOf(10);
            String substring;
            if (index < 0) {
                substring = s;
                s = "";
            } else {
                substring = s.substring(0, index);
                s = s.substring(index + 1);
            }
            if (line <= 0) {
                return substring;
            }
            --line;
        }
        return "";
    }

    protected void hideNotify() {
        hidden = true;
    }

    /**
     * Inserts the score above the first entry with a lower or equal score, or into the first empty
     * slot, shifting later entries down and dropping the tenth. For example, inserting 30 into
     * [50, 30, 10] puts the new entry at index 1, ahead of the old 30. It returns -1 when the
     * table is full and every score is higher.
     */
    private byte insertScore(int value, String name) {
        byte b;
        for (b = 0; b < 10; ++b) {
            if (scoreNames[b].length() == 0) {
                break;
            }
            if (value < scoreValues[b]) {
                continue;
            }
            for (byte b2 = 9; b2 > b; --b2) {
                scoreValues[b2] = scoreValues[b2 - 1];
                scoreNames[b2] = scoreNames[b2 - 1];
            }
            break;
        }
        if (b >= 10) {
            return -1;
        }
        scoreValues[b] = value;
        scoreNames[b] = name;
        return b;
    }

    /**
     * Narrows `result` in place to its overlap with `rect`, both given as [left, top, right,
     * bottom]. When the x ranges do not overlap, it returns false before touching the y values.
     */
    static boolean intersects(short[] rect, short[] result) {
        result[0] = (short) Math.max(rect[0], result[0]);
        result[2] = (short) Math.min(rect[2], result[2]);
        if (result[2] <= result[0]) {
            return false;
        }
        result[1] = (short) Math.max(rect[1], result[1]);
        result[3] = (short) Math.min(rect[3], result[3]);
        if (result[3] <= result[1]) {
            return false;
        }
        return true;
    }

    /**
     * Converts the device code and applies the resource key map. During the start-up countdown
     * (state 0), any key sets the counter to 1 so the wait ends on the next tick. Repeated events
     * for the same key change nothing, while a different key replaces the held key; a press after
     * a full release is marked fresh with -1.
     */
    protected void keyPressed(int keyCode) {
        int minisoyoKeyConvert = CatMID.minisoyoKeyConvert(keyCode);
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (minisoyoKeyConvert == keyMap[i]) {
                    minisoyoKeyConvert = keyMap[i + 1];
                    break;
                }
            }
        }
        if (state == STATE_IDLE && frameCounter > 1) {
            frameCounter = 1;
        } else if (heldKey != minisoyoKeyConvert) {
            if (heldKey == 0 && repeatDelay <= 0) {
                repeatCount = -1;
            } else {
                repeatCount = 0;
            }
            heldKey = minisoyoKeyConvert;
            keyReleaseFlag = 0;
        }
        // The score and settings screens have no polling loop of their own in the main loop, so
        // they also get each press directly here.
        if (state == STATE_HIGHSCORE) {
            onScoreTableKey(heldKey, savedState);
        }
        if (state == STATE_SETTINGS) {
            onSettingsKey(minisoyoKeyConvert);
        }
    }

    /**
     * Only marks the release. The held key is cleared on the next `pollKey`, after that poll has
     * returned it once.
     */
    protected void keyReleased(int keyCode) {
        CatMID.minisoyoKeyConvert(keyCode);
        if (heldKey != 0) {
            keyReleaseFlag = -1;
            if (repeatDelay <= 0) {
                repeatDelay = 0;
            }
        }
    }

    /**
     * Reads a short count prefix when `count` is not positive, and returns null when the count is
     * still not positive. Type 0 gives String[] (UTF), 1 int[], 2 short[] and 3 raw byte[]. This
     * mirrors `writeArray`, so an empty or null array read back comes out as null.
     */
    protected Object readArray(DataInputStream dataInputStream, int count, int type) throws Exception {
        if (count <= 0) {
            count = dataInputStream.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                String[] array = new String[count];
                for (int i = 0; i < count; i++) {
                    array[i] = dataInputStream.readUTF();
                }
                return array;
            }
            case 1: {
                int[] array = new int[count];
                for (int i = 0; i < count; i++) {
                    array[i] = dataInputStream.readInt();
                }
                return array;
            }
            case 2: {
                short[] array = new short[count];
                for (int i = 0; i < count; i++) {
                    array[i] = dataInputStream.readShort();
                }
                return array;
            }
            case 3: {
                byte[] array = new byte[count];
                dataInputStream.read(array);
                return array;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Draws the base screen for the current state and then the overlays in a fixed order: load bar
     * or message box, stripe wipe, closing bars, and finally the loading screen, which covers
     * everything else.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (state) {
            case STATE_IDLE:
            case STATE_START:
            case 100: {
                if (introSprites.size() > 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawVectorSprite(graphics, introSprites, screenWidth / 2, screenHeight / 2,
                            frameCounter, -1);
                }
                if (state == 100) {
                    drawGameHud(graphics);
                    break;
                }
                String s;
                if (state == STATE_IDLE) {
                    // In state 0 the status line's "%0" is replaced by the remaining countdown.
                    s = formatString(getLine(strings[4], 0), new String[]{"" + frameCounter});
                } else {
                    s = getLine(strings[4], 1);
                }
                drawShadowText(s, 2, 5, graphics, 3166256, 14737632);
                break;
            }
            case STATE_PAUSE_MENU: {
                drawTextBox(graphics, 4, 4, screenWidth - 8, screenHeight - 8, aboutLines,
                        listCursor, null);
                drawVectorSprite(graphics, uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
                break;
            }
            case STATE_SETTINGS: {
                drawSettingsMenu(graphics);
                break;
            }
            case STATE_HIGHSCORE: {
                drawScoreBoard(graphics);
                break;
            }
            // The help sprite sits above the centered text lines. When the whole block is taller
            // than the screen, it scrolls up one line per `listCursor` step; otherwise it is
            // centered vertically. For example, a 200 px block with `listCursor` 2 and 14 px lines
            // starts at y = -26.
            case STATE_HELP: {
                String[] lines = splitLines(strings[2]);
                short[] bounds = new short[]{0, 0, 0, 0};
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                sampleBounds(0, 0, resultSprites, frameCounter, bounds);
                int totalHeight = 4 + bounds[3] - bounds[1] + lines.length * lineHeight;
                int top;
                if (totalHeight > screenHeight) {
                    top = -listCursor * lineHeight + 2;
                } else {
                    top = (screenHeight - totalHeight) / 2;
                }
                drawVectorSprite(graphics, resultSprites, screenWidth / 2, top, frameCounter, -1);
                int lineY = top + (bounds[3] - bounds[1] + 2);
                graphics.setColor(16777184);
                for (int i = 0; i < lines.length; ++i) {
                    graphics.drawString(lines[i], screenWidth / 2, lineY, 1 | 16);
                    lineY += lineHeight;
                }
                drawVectorSprite(graphics, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
                if (listCursor > 0) {
                    drawVectorSprite(graphics, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
                }
                if (listCursor + 1 < listCount) {
                    drawVectorSprite(graphics, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
                }
                break;
            }
            case 101: {
                game.paint(graphics);
                // During play the HUD is drawn only when the engine is stopped or a list is open.
                if (game.isRunning() && textLines == null) {
                    break;
                }
                drawGameHud(graphics);
                break;
            }
            case 103: {
                if (paused) {
                    game.renderNextPiece(graphics, 2, 0);
                    break;
                }
                drawVectorSprite(graphics, uiSprites, screenWidth / 2, screenHeight / 2, 13, -1);
                drawVectorSprite(graphics, uiSprites, 9, screenHeight - 1, 1, 4);
                break;
            }
            default:
                break;
        }
        // For example, an 80 px bar at 55 percent fills 44 px.
        if (loadProgress > 0 && firstRun) {
            String string = getLine(strings[4], 1);
            int width = font.stringWidth(string) + 4;
            int x = screenWidth - width >> 1;
            int y = screenHeight - lineHeight - 16;
            drawFrame(graphics, x, y, width, lineHeight, 15466420, 0);
            graphics.setColor(12308356);
            graphics.fillRect(x, y, width * loadProgress / 100, lineHeight);
            drawShadowText(string, x + 2, y + 1, graphics, 24320, 13619151);
        } else if (wrappedText != null) {
            int boxX = (screenWidth - boxWidth) / 2;
            int top = boxY;
            int bottom = top + boxHeight;
            drawTextBox(graphics, boxX, top, boxWidth, boxHeight, wrappedText, listCursor,
                    menuIcon);
            graphics.setClip(boxX, top, boxWidth, boxHeight);
            if (menuOptions != null) {
                // Options start directly below the wrapped text and stop at the bottom of the box.
                int lineY = top + (wrappedText.length * lineHeight + 2);
                int centerX = boxX + boxWidth / 2;
                for (int i = 0; i < menuOptions.length && lineY < bottom; ++i) {
                    int halfWidth = font.stringWidth(menuOptions[i]) / 2;
                    drawShadowText(menuOptions[i], centerX - halfWidth, lineY, graphics,
                            (i == optionCursor) ? 9568433 : 7340168, 13619151);
                    if (i == optionCursor) {
                        drawVectorSprite(graphics, uiSprites, centerX - halfWidth - 2, lineY + lineHeight / 2,
                                2, 0);
                        drawVectorSprite(graphics, uiSprites, centerX + halfWidth + 2, lineY + lineHeight / 2,
                                2, 1);
                    }
                    lineY += lineHeight;
                }
            }
            int labelY = bottom - 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String[] buttonLabels = splitLines(strings[5]);
            // A box without buttons shows a blinking marker that is visible in two of every three
            // 3-tick periods.
            if ((menuFlags & 0x7) == 0x0 && frameCounter / 3 % 3 != 0) {
                drawVectorSprite(graphics, uiSprites, screenWidth - 1, bottom + 2, 1, 3);
            }
            if ((menuFlags & 0x4) == 0x4) {
                drawLabel(screenWidth - 8, labelY, graphics, buttonLabels[3], true, 14546333);
            }
            if ((menuFlags & 0x2) == 0x2) {
                drawLabel(screenWidth - 8, labelY, graphics, buttonLabels[1], true, 14546333);
            }
            if ((menuFlags & 0x1) == 0x1) {
                drawLabel(8, labelY, graphics, buttonLabels[0], false, 14546333);
            }
        }
        // Draws black stripes `animCounter` px thick every 10 px across the screen. Direction 0
        // starts at the left, 2 at the right, 1 at the top and 3 at the bottom. At a thickness of
        // 10 the stripes cover the screen.
        if (transitionDir >= 0) {
            int offset = 0;
            boolean running = true;
            while (running) {
                int x;
                int y;
                int width;
                int height;
                switch (transitionDir) {
                    case 1:
                    case 3: {
                        if (offset + 10 >= screenHeight) {
                            running = false;
                        }
                        y = (transitionDir == 1) ? offset : (screenHeight - offset - animCounter);
                        x = 0;
                        width = screenWidth;
                        height = animCounter;
                        break;
                    }
                    default: {
                        if (offset + 10 >= screenWidth) {
                            running = false;
                        }
                        x = (transitionDir == 0) ? offset : (screenWidth - offset - animCounter);
                        width = animCounter;
                        y = 0;
                        height = screenHeight;
                        break;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(x, y, width, height);
                offset += 10;
            }
        }
        // The bars grow from the top and bottom, each `animCounter * 2` px high, but only when
        // byte 0 of the stage layout is 0. For example, at 55 each bar is 110 px.
        if (transitionKind > 0) {
            int height = animCounter * 2;
            scrollEndY = screenHeight - animCounter * 2;
            if (game.layout[0] == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, scrollStartY, screenWidth, height);
                graphics.setColor(0);
                graphics.fillRect(0, scrollEndY, screenWidth, height);
            }
            if (animCounter > 25) {
                if (animFrame < 11) {
                    animFrame++;
                    drawVectorSprite(graphics, overlaySprites, screenWidth / 2, screenHeight / 2,
                            animFrame, -1);
                } else {
                    drawVectorSprite(graphics, overlaySprites, screenWidth / 2, screenHeight / 2, 11, -1);
                }
            }
        }
        if (loading) {
            graphics.setColor(72865);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawVectorSprite(graphics, loadingSprites, screenWidth / 2, screenHeight / 2,
                    animCounter, -1);
            if (animCounter >= game.phase * 5 + 5 && frameCounter / 3 % 3 == 0
                    && game.levelStarted) {
                drawShadowText("按5鍵進入", screenWidth / 2 - 24, screenHeight - 18, graphics,
                        4144959, 16777215);
            }
        }
    }

    /**
     * Fills `vector` as [names, fields, group 0 names, group 0 values, ...] from the offset in
     * table 1. This is the layout `readSpriteData` indexes. The method returns true even when
     * reading stops early, leaving a partial vector.
     */
    boolean loadSpriteGroup(int index, Vector vector) {
        vector.removeAllElements();
        DataInputStream dataInputStream = new DataInputStream(
                new ByteArrayInputStream(resourceData));
        try {
            try {
                dataInputStream.skip(resourceIndex[1][index]);
                short count = dataInputStream.readShort();
                short groupCount = dataInputStream.readShort();
                String[] names = (String[]) readArray(dataInputStream, count, 0);
                int[] values = (int[]) readArray(dataInputStream, count, 1);
                vector.addElement(names);
                vector.addElement(values);
                short nameCount = dataInputStream.readShort();
                short valueCount = dataInputStream.readShort();
                for (int i = 0; i < groupCount; ++i) {
                    String[] groupNames = new String[nameCount];
                    for (int j = 0; j < nameCount; j++) {
                        groupNames[j] = dataInputStream.readUTF();
                    }
                    vector.addElement(groupNames);
                    int[] groupValues = new int[valueCount];
                    for (int j = 0; j < valueCount; j++) {
                        groupValues[j] = dataInputStream.readInt();
                    }
                    vector.addElement(groupValues);
                }
            } catch (Exception ex) {
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return true;
    }

    boolean loadStage(int index, GameEngine gameEngine, boolean loadImages) {
        releaseGameState(gameEngine);
        // An index outside table 5 leaves the stage released and returns false.
        if (resourceIndex[5] != null && index >= 0 && index < resourceIndex[5].length) {
            DataInputStream dataInputStream = new DataInputStream(
                    new ByteArrayInputStream(resourceData));
            try {
                try {
                    dataInputStream.skip(resourceIndex[5][index]);
                    gameEngine.caption = dataInputStream.readUTF();
                    gameEngine.imageRefs = (short[]) readArray(dataInputStream, 0, 2);
                    String[] names = (String[]) readArray(dataInputStream, 0, 0);
                    int[] values = (int[]) readArray(dataInputStream, 0, 1);
                    gameEngine.layout = new byte[12];
                    // The layout is a fixed 12 bytes and the masks are a fixed 5 ints, so neither
                    // has a count prefix.
                    dataInputStream.read(gameEngine.layout);
                    gameEngine.masks = (int[]) readArray(dataInputStream, 5, 1);
                    short tileCount = dataInputStream.readShort();
                    if (tileCount > 0) {
                        gameEngine.tiles = (short[]) readArray(dataInputStream, tileCount * 2, 2);
                    }
                    for (int i = 0; i < 2; ++i) {
                        short shapeLength = dataInputStream.readShort();
                        gameEngine.spriteIds[i] = new byte[shapeLength];
                        dataInputStream.read(gameEngine.spriteIds[i]);
                    }
                    short extraCount = dataInputStream.readShort();
                    // Slot 0 of levelStrings and levelScripts takes the arrays read before the
                    // layout; the extra sets follow in slots 1 and up.
                    gameEngine.levelStrings = new String[extraCount + 1][];
                    gameEngine.levelScripts = new int[extraCount + 1][];
                    gameEngine.levelStrings[0] = names;
                    gameEngine.levelScripts[0] = values;
                    for (int i = 0; i < extraCount; ++i) {
                        gameEngine.levelStrings[i + 1] = (String[]) readArray(dataInputStream, 0, 0);
                        gameEngine.levelScripts[i + 1] = (int[]) readArray(dataInputStream, 0, 1);
                    }
                    byte columns = dataInputStream.readByte();
                    byte rows = dataInputStream.readByte();
                    gameEngine.grid = new int[rows][];
                    for (int i = 0; i < rows; ++i) {
                        gameEngine.grid[i] = (int[]) readArray(dataInputStream, columns, 1);
                    }
                    // Derived view extents. For example, 10 columns and 8 rows with layout bytes 6
                    // and 9 of 4 and 2 give view[8] = 40 + 16 = 56.
                    gameEngine.view[8] = (short) (columns * gameEngine.layout[6] + rows * gameEngine.layout[9]);
                    gameEngine.view[9] = (short) (rows * gameEngine.layout[8] + columns * gameEngine.layout[7]);
                    gameEngine.view[10] = (short) columns;
                    gameEngine.view[11] = (short) rows;
                } catch (Exception ex) {
                }
                dataInputStream.close();
                // The stage's image reference list is counted here; releaseGameState subtracts the
                // same list.
                updateImageRefs(gameEngine.imageRefs, loadImages ? 3 : 1);
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a short length and that many bytes from the offset in table 2. The result is null if
     * reading fails before the array is created.
     */
    byte[] loadBlob(int index) {
        DataInputStream dataInputStream = new DataInputStream(
                new ByteArrayInputStream(resourceData));
        byte[] array = null;
        try {
            try {
                dataInputStream.skip(resourceIndex[2][index]);
                array = new byte[dataInputStream.readShort()];
                dataInputStream.read(array);
            } catch (Exception ex) {
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return array;
    }

    /**
     * Releases the vector's old image references first, then stores [image list, frames] from the
     * offset in table 4 and counts the new references. With `loadImages` false, the images are
     * decoded on a later pass that uses mode bit 1.
     */
    boolean loadFrames(int index, Vector vector, boolean loadImages) {
        clearVector(vector);
        DataInputStream dataInputStream = new DataInputStream(
                new ByteArrayInputStream(resourceData));
        short[] imageRefs = null;
        try {
            try {
                dataInputStream.skip(resourceIndex[4][index]);
                imageRefs = (short[]) readArray(dataInputStream, 0, 2);
                int[] frames = (int[]) readArray(dataInputStream, 0, 1);
                vector.addElement(imageRefs);
                vector.addElement(frames);
            } catch (Exception ex) {
            }
            dataInputStream.close();
            updateImageRefs(imageRefs, loadImages ? 3 : 1);
        } catch (Exception ex) {
        }
        return true;
    }

    // bit 0 of mode adds references instead of removing them, bit 1 loads or frees images
    void updateImageRefs(short[] refs, int mode) {
        if (refs != null) {
            for (int i = 0; i < refs.length; ++i) {
                short imageIndex = refs[i];
                // References outside the image table are skipped.
                if (imageIndex >= 0 && imageIndex < images.length) {
                    if ((mode & 0x1) != 0x0) {
                        ++imageRefCounts[imageIndex];
                    } else {
                        --imageRefCounts[imageIndex];
                    }
                }
            }
        }
        // Frees every image whose count has fallen to zero or below, and counts referenced images
        // that are not yet loaded.
        if ((mode & 0x2) != 0x0) {
            int missing = 0;
            for (int j = 0; j < imageRefCounts.length; ++j) {
                if (imageRefCounts[j] <= 0) {
                    images[j] = null;
                } else if (images[j] == null) {
                    ++missing;
                }
            }
            if (missing > 0) {
                if (state >= STATE_START && !preloaded) {
                    loadProgress = 10;
                    refresh();
                }
                int loaded = 0;
                try {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(imageData));
                    dataInputStream.skipBytes(resourceIndex[3][0]);
                    // Image entries lie in index order, each a short size followed by the encoded
                    // bytes. Wanted entries are read in place, and the gaps to unwanted ones are
                    // skipped using the next offset.
                    for (int k = 0; k < imageRefCounts.length; ++k) {
                        if (imageRefCounts[k] > 0 && images[k] == null) {
                            short size = dataInputStream.readShort();
                            byte[] bytes = new byte[size];
                            dataInputStream.read(bytes);
                            images[k] = Image.createImage(bytes, 0, size);
                            ++loaded;
                            if (state >= STATE_START && !preloaded) {
                                // Progress runs from 10 to 100. For example, with three images to
                                // load it shows 40, 70 and 100.
                                loadProgress = (byte) (10 + 90 * loaded / missing);
                                refresh();
                            }
                        } else if (k + 1 < imageRefCounts.length) {
                            dataInputStream.skipBytes(resourceIndex[3][k + 1] - resourceIndex[3][k]);
                        }
                    }
                    // Setting -1 once loading is done hides the bar, since `paint` draws it only
                    // for positive values.
                    if (loadProgress >= 0) {
                        loadProgress = -1;
                        refresh();
                    }
                    dataInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Counts down ten 500 ms ticks in state 0, then switches to state 1 with the menu frames. It
     * then loads the remaining frame sets with the progress bar suppressed, builds the engine and
     * runs the main loop at about one tick per 50 ms until `finished` is set.
     */
    public void run() {
        frameCounter = 10;
        while (frameCounter > 0) {
            --frameCounter;
            if (frameCounter <= 0) {
                loadFrames(1, introSprites, true);
                state = STATE_START;
            }
            sleepFor(500);
            refresh();
        }
        loadFrames(2, uiSprites, true);
        preloaded = true;
        loadFrames(4, loadingSprites, true);
        loadFrames(5, overlaySprites, true);
        preloaded = false;
        aboutLines = wrapText(strings[3], screenWidth - 8);
        // strings[3] is released once wrapped, so only aboutLines holds that text afterwards.
        strings[3] = null;
        game = new GameEngine(this,
                (resourceIndex[5] == null) ? 0 : resourceIndex[5].length);
        game.loadGame(false, 0);
        state = 100;
        refresh();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            while (!finished) {
                if (hidden) {
                    sleepFor(50);
                } else {
                    switch (state) {
                        case 100: {
                            // The main menu is one visible row, centered horizontally and two
                            // lines above the bottom, and it cannot be cancelled.
                            handleMenuSelection(selectFromList(splitLines(strings[0]), 1, -1,
                                    screenHeight - lineHeight * 2, false));
                            resetInputState();
                            break;
                        }
                        case 101: {
                            int pollKey = pollKey();
                            // A true result ends the game. Only endless games that are over
                            // ask for a name, and the stage resets to 0 outside story mode.
                            if (game.update(pollKey)) {
                                game.clearFlags();
                                game.stopMusic();
                                if (!game.storyMode) {
                                    game.phase = 0;
                                }
                                if (game.gameFinished) {
                                    if (!game.storyMode) {
                                        showScoreForm();
                                    }
                                    game.saveGame(0);
                                }
                                if (game.storyMode) {
                                    game.saveGame(0);
                                }
                                state = 100;
                                releaseGameState(game);
                                loadFrames(1, introSprites, true);
                                break;
                            }
                            // Menu and side-view keys are acted on only while the engine is not
                            // running.
                            if (pollKey != 0 && !game.isRunning()) {
                                switch (pollKey) {
                                    case KEY_MENU:
                                    case KEY_SOFT_RIGHT: {
                                        game.placed = true;
                                        handleMenuSelection(
                                                selectFromList(splitLines(strings[1]), 0, -1, -1, true));
                                        resetInputState();
                                        break;
                                    }
                                    case KEY_SOFT_LEFT: {
                                        paused = false;
                                        if (game.player != null) {
                                            game.player.stop();
                                        }
                                        resetInputState();
                                        state = 103;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 103: {
                            // Returns to play on the left soft key with a full redraw; otherwise
                            // the side view redraws every 50 ms.
                            if (pollKey() == KEY_SOFT_LEFT) {
                                paused = true;
                                state = 101;
                                game.placed = true;
                                game.mapDirty = 47;
                                refresh();
                                resetInputState();
                                break;
                            }
                            refresh();
                            sleepFor(50);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Sleeps away the rest of the 50 ms tick, so fast iterations are held to about 20
                // per second.
                long now = System.currentTimeMillis();
                if (now - currentTimeMillis < 50L) {
                    Thread.sleep(50L - (now - currentTimeMillis));
                }
                currentTimeMillis = System.currentTimeMillis();
                ++frameCounter;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a random wipe direction. A positive step thins the stripes from 9 down to 0 and then
     * turns the wipe off; a negative step thickens them from 1 past 10. For example, a step of -3
     * draws 1, 4, 7 and 10, then stops at 13.
     */
    void runStripes(int step) {
        transitionDir = (byte) game.nextRandom(4);
        if (step > 0) {
            animCounter = 9;
            while (animCounter >= 0) {
                game.mapDirty = 3;
                refresh();
                sleepFor(10);
                animCounter -= step;
            }
            transitionDir = -1;
            game.mapDirty = 39;
            return;
        }
        animCounter = 1;
        while (animCounter <= 10) {
            refresh();
            sleepFor(10);
            animCounter -= step;
        }
    }

    // flags: bit 0 horizontal keys, bit 1 vertical keys, bit 2 wrap around
    static int moveCursor(int cursor, int count, int key, int flags) {
        // For example, flags 6 (vertical and wrap) with count 3, cursor 2 and KEY_DOWN give 0.
        if ((key == KEY_DOWN && (flags & 0x2) != 0x0) || (key == KEY_RIGHT && (flags & 0x1) != 0x0)) {
            if (cursor + 1 < count) {
                ++cursor;
            } else if ((flags & 0x4) != 0x0) {
                cursor = 0;
            }
        }
        if ((key == KEY_UP && (flags & 0x2) != 0x0) || (key == KEY_LEFT && (flags & 0x1) != 0x0)) {
            if (cursor > 0) {
                --cursor;
            } else if ((flags & 0x4) != 0x0) {
                cursor = count - 1;
            }
        }
        return cursor;
    }

    /**
     * Shows a two-button box with options. It returns the chosen option index only when the low
     * byte of the result is 1 (left soft key or fire); otherwise it returns -1.
     */
    int findMenuOption(String s, String[] optionLabels) {
        int result = runMenu(s, 11, 0, optionLabels, null);
        if ((result & 0xFF) != 1) {
            return -1;
        }
        return result >> 8;
    }

    /**
     * Adds `delta` to each color channel and clamps to 0 through 255; channel 0 is blue. For
     * example, 0x804020 with +40 gives red 168, green 104 and blue 72.
     */
    void setTintColor(Graphics g, int rgb, int delta) {
        int[] channels = {0, 0, 0};
        for (int i = 0; i < 3; ++i) {
            channels[i] = rgb >> i * 8 & 0xff;
            channels[i] += delta;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }
        g.setColor(channels[2], channels[1], channels[0]);
    }

    void showScreen(Displayable nextDisplayable) {
        Display.getDisplay(midlet).setCurrent(nextDisplayable);
    }

    /**
     * Wraps `s` into a box, slides the box up from the bottom and blocks until a button or the
     * timeout ends it. It returns 1 for left or fire with bit 0, 2 for OK or right with bit 1, and
     * 4 with bit 2 or when no button bits are set. When options are given, the option index is
     * added from bit 8 upward.
     */
    int runMenu(String s, int flags, int timeout, String[] options, int[] icon) {
        boxWidth = (short) (screenWidth - 8);
        menuIcon = icon;
        int textWidth = boxWidth - 8;
        int minHeight = lineHeight * 2;
        if (menuIcon != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            computeSpriteBounds(0, 0, menuIcon[0], bounds, -1);
            textWidth -= bounds[2] - bounds[0];
            minHeight = bounds[3] - bounds[1];
        }
        menuFlags = (byte) flags;
        wrappedText = wrapText(s, textWidth);
        // The height is the text height, or the icon height if that is larger; with buttons it
        // grows by a line plus 8 px.
        boxHeight = (short) Math.max(wrappedText.length * lineHeight, minHeight);
        if ((menuFlags & 7) != 0x0) {
            boxHeight += lineHeight + 8;
        }
        if (options != null) {
            menuOptions = options;
            boxHeight += options.length * lineHeight;
        }
        // The box is capped at 24 px less than the screen, and `listCount` records how many lines
        // are hidden. For example, 9 lines of 14 px with buttons give 148 px; on a 128 px screen
        // that becomes 104 px, with 3 + 2 = 5 scroll steps.
        if (boxHeight > screenHeight - 24) {
            listCount = (boxHeight - screenHeight + 24) / lineHeight;
            boxHeight = (short) (screenHeight - 24);
            if ((menuFlags & 7) != 0x0) {
                listCount += 2;
            }
        } else {
            listCount = 0;
        }
        int result = 0;
        listCursor = 0;
        optionCursor = 0;
        int step = 4;
        boxY = screenHeight;
        int targetY = screenHeight - boxHeight - 4;
        // slide the box in from the bottom of the screen
        while (boxY > targetY) {
            boxY -= step;
            if (boxY < targetY) {
                boxY = (short) targetY;
            }
            step += 4;
            refresh();
            sleepFor(10);
        }
        int ticks = 0;
        resetInputState();
        while (result == 0) {
            int pollKey = pollKey();
            if (pollKey != 0) {
                if (options != null) {
                    optionCursor = (byte) moveCursor(optionCursor, options.length, pollKey, 6);
                    // Scrolls the text one line whenever the options left below the cursor exceed
                    // the scroll steps left.
                    if (listCount > 0 && options.length - optionCursor > listCount - listCursor) {
                        ++listCursor;
                    }
                } else if (listCount > 0) {
                    listCursor = moveCursor(listCursor, listCount, pollKey, 2);
                }
                switch (pollKey) {
                    case KEY_OK:
                    case KEY_SOFT_RIGHT: {
                        if ((menuFlags & 7) == 0x0) {
                            result = 4;
                        }
                        if ((menuFlags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((menuFlags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        if ((menuFlags & 7) == 0x0) {
                            result = 4;
                        }
                        if ((menuFlags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((menuFlags & 0x4) == 0x4) {
                            result = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            refresh();
            sleepFor(50);
            ++ticks;
            ++frameCounter;
            // The timeout counts 50 ms ticks and ends the box with result 1 only for boxes with
            // bit 2 or with no flags.
            if (timeout > 0 && ticks > timeout && ((menuFlags & 0x4) == 0x4 || menuFlags == 0)) {
                result = 1;
            }
        }
        resetInputState();
        menuIcon = null;
        if (menuOptions != null) {
            result |= optionCursor << 8;
        }
        wrappedText = null;
        menuOptions = null;
        if ((flags & 0x8) != 0x0) {
            game.mapDirty = 3;
            refresh();
        }
        return result;
    }

    /**
     * Coming back to the canvas (for example, from the score form) forces a full game redraw.
     */
    protected void showNotify() {
        hidden = false;
        if (game != null) {
            game.placed = true;
            game.mapDirty = 47;
        }
    }

    /**
     * An interruption only shortens the wait.
     */
    void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    void toggleSound() {
        game.stopMusic();
        game.soundOn = !game.soundOn;
    }

    /**
     * Breaks lines greedily, one character at a time, as soon as the next character would exceed
     * `maxWidth`. Newlines always break and keep empty lines, while a final empty line is dropped.
     */
    String[] wrapText(String s, int maxWidth) {
        Vector lines = new Vector();
        int length = s.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                lines.addElement(line);
                line = "";
            } else {
                String extended = line + ch;
                if (font.stringWidth(extended) > maxWidth) {
                    lines.addElement(line);
                    line = "" + ch;
                } else {
                    line = extended;
                }
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] array = new String[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            array[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        return array;
    }

    /**
     * Splits at newlines but stops at a newline in the first position, which leaves the rest as
     * one final element. For example, "a\n\nb" gives ["a", "\nb"].
     */
    String[] splitLines(String s) {
        Vector lines = new Vector();
        while (true) {
            int index = s.indexOf(10);
            if (index <= 0) {
                break;
            }
            lines.addElement(s.substring(0, index));
            s = s.substring(index + 1);
        }
        lines.addElement(s);
        String[] array = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            array[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return array;
    }

    /**
     * Codes with no case get the first fixed label, and codes 48 to 57 get the digit label
     * followed by the digit. For example, 53 gives the digit label followed by 5.
     */
    String keyName(int key) {
        String s = "通話鍵";
        switch (key) {
            case KEY_MENU: {
                s = "菜單鍵";
                break;
            }
            case KEY_SOFT_RIGHT: {
                s = "右軟鍵";
                break;
            }
            case KEY_SOFT_LEFT: {
                s = "左軟鍵";
                break;
            }
            case KEY_RIGHT: {
                s = "右";
                break;
            }
            case KEY_LEFT: {
                s = "左";
                break;
            }
            case KEY_DOWN: {
                s = "下";
                break;
            }
            case KEY_UP: {
                s = "上";
                break;
            }
            case 35: {
                s = "#";
                break;
            }
            case 42: {
                s = "*";
                break;
            }
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                s = "數字" + (key - 48);
                break;
            }
            default:
                break;
        }
        return s;
    }

    /**
     * Returns the text before the first space, or the whole string when it has no space.
     */
    private String trimAtSpace(String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == ' ') {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * `serviceRepaints` blocks until the paint finishes, so each loop iteration on the game thread
     * is drawn before it sleeps.
     */
    void refresh() {
        repaint();
        serviceRepaints();
    }

    // field descriptor: type in bits 0-7, slot in bits 8-15, bit shift in bits 16-23, bit count in bits 24-31
    int readSpriteData(Vector vector, int group, int field, int value, String[] text, boolean write) {
        // Group g's names and values sit at vector indexes 2g + 2 and 2g + 3. A group or field out
        // of range reads as 0 and writes nothing.
        int index = group * 2 + 2;
        if (index + 1 >= vector.size()) {
            return 0;
        }
        int[] fields = (int[]) vector.elementAt(1);
        if (field >= fields.length) {
            return 0;
        }
        int descriptor = fields[field];
        int slot = descriptor >> 8 & 255;
        int shift = descriptor >> 16 & 255;
        int bits = descriptor >> 24 & 255;
        if ((descriptor & 255) == 0) {
            if (text != null) {
                if (write) {
                    ((String[]) vector.elementAt(index))[slot] = text[0];
                } else {
                    text[0] = ((String[]) vector.elementAt(index))[slot];
                }
            }
        } else {
            int[] values = (int[]) vector.elementAt(index + 1);
            if (!write) {
                // For example, the descriptor 0x03040201 (type 1, slot 2, shift 4, 3 bits) reads 3
                // from the value 181.
                int result = values[slot] >> shift;
                if (bits < 32) {
                    result &= (1 << bits) - 1;
                }
                return result;
            }
            if (bits >= 32) {
                values[slot] = value;
            } else {
                // Writing 5 through that descriptor clears bits 4 to 6 of 181, giving 133, and ORs
                // in 80, giving 213. Bits outside the field are unchanged.
                int mask = (1 << bits) - 1;
                int masked = value & mask;
                values[slot] &= ~(mask << shift);
                values[slot] |= masked << shift;
            }
        }
        return 0;
    }

    /**
     * Writes a short count followed by the elements in the format `readArray` expects. A null
     * object is written as count 0, which reads back as null.
     */
    protected void writeArray(DataOutputStream dataOutputStream, Object o, int type) throws Exception {
        if (o == null) {
            dataOutputStream.writeShort(0);
            return;
        }

        switch (type) {
        case 0: {
            String[] strings = (String[]) o;
            dataOutputStream.writeShort(strings.length);
            for (int idx = 0; idx < strings.length; idx++) {
                dataOutputStream.writeUTF(strings[idx]);
            }
            break;
        }

        case 1: {
            int[] ints = (int[]) o;
            dataOutputStream.writeShort(ints.length);
            for (int idx = 0; idx < ints.length; idx++) {
                dataOutputStream.writeInt(ints[idx]);
            }
            break;
        }

        case 2: {
            short[] shorts = (short[]) o;
            dataOutputStream.writeShort(shorts.length);
            for (int idx = 0; idx < shorts.length; idx++) {
                dataOutputStream.writeShort(shorts[idx]);
            }
            break;
        }

        case 3: {
            byte[] bytes = (byte[]) o;
            dataOutputStream.writeShort(bytes.length);
            dataOutputStream.write(bytes);
            break;
        }

        default:
            break;
        }
    }
}

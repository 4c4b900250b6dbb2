/*
 * Runs a two-player drop-four game on an 8x8 board that turns a quarter turn every few moves.
 * GameCanvas states call updatePosition, settlePiece, findLines, rotateBoard and
 * updateFallingPieces on the board, and syncBoardCells mirrors the board into the padded
 * boardCells that computeMove searches for player 2. Menu screens are rows of screenItems:
 * enterScreen prepares them, measureItems lays them out, drawItems paints them, and
 * runCurrentAction or dispatchAction carries them out, with navStack holding the way back. Sounds
 * pass from playSoundGroup through queueSound or QueueDrainer to playSound. Record stores 1, 2 and
 * 4 keep settings, score pairs and names.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game MIDlet that owns the shared board state and chooses moves for player 2. The board is 14 by
 * 14 with a cell index of row * 14 + column. Play happens only in columns 3..10.
 *
 * <p>MIDlet holding localized string bundles and a sound table. Sound rows in soundTable run
 * parallel to soundPlayers, playerMap, soundStates, pausedSounds and playerTimes, so index i of each
 * refers to the same row. A playerMap row holds [0] sound id, [1] resource number and [2] the index
 * of the soundPlayers slot holding the Player, which may belong to another row sharing the resource;
 * -1 marks empty. soundStates holds a row's state: -1 unloaded, 0 playing, 1 stopped, 2 reached
 * end, 3 paused while looping, 4 requested.
 */
public class HG extends MIDlet implements CommandListener, PlayerListener {

    /**
     * Bundle names. loadLanguageFile builds "/<lang>.<name>.lng" from them, and a name's index is
     * the bundle number that getString takes from bits 16 to 23 of a string id.
     */
    private static String[] screenNames = {"MAIN", "GAME", "POINTER", "Z_HG_ADDITIONAL" };

    /**
     * Per theme, the sprite ids used by the board code: [0] is the run sprite that setRunFrames
     * and the run drawing use, [2] is the sprite a piece fades out with in state 24, and [3] is
     * the piece sprite. A side's row is chosen by counters[side][3].
     */
    private static short[][] themeSprites;
    /**
     * Created once by the constructor. It is static so the static menu and drawing methods can
     * reach it.
     */
    static GameCanvas canvas;
    public boolean scoreShown = false;
    public boolean changed = true;
    /**
     * Frames left before the resting figure beside the board starts animation 11. When this is 0
     * and that animation has stopped, drawMainScreen starts a new wait of 300 to 500 frames.
     */
    public short idleTicks;
    public long startTime = 0;
    /**
     * Runs that findLines reported, two entries each: an Integer side, then a short[8][5] run
     * whose rows hold x, y, frame, board row and board column. drawMainScreen walks it two entries
     * at a time in states 15 and 23.
     */
    Vector foundLines = new Vector();
    /**
     * The 8x8 play grid with seven layers per cell. [0] is the content: 0 empty, 1 or 2 a side's
     * piece, 10 or 20 a piece that has just landed, -2 and -1 the cut corners, above 100 or 200 a
     * fading piece. [1] is the sprite frame, [2] a number resetLevel writes, [3] and [4] the x and
     * y, [5] the pixels left to fall, and [6] is -1 when the piece belongs to a reported run.
     */
    private short[][][] board;
    /**
     * Work array of findLines. A new one is made for each run, so the arrays kept in foundLines
     * stay as they were reported.
     */
    private short[][] candidateLine;
    /**
     * Indexed by side; slot 6 is set when a line is found and slot 7 is compared with computerName.
     */
    public int[][] counters = new int[2][9];
    /**
     * Side to move, 0 or 1, or -1 before the first resetLevel. It indexes counters, so the states
     * that draw the hover piece need it in range.
     */
    public byte currentSide = -1;
    /**
     * 0 when playing against the computer at a chosen level; otherwise the value of the chosen
     * game-mode row (1 or 2). configureByMode turns it into the rules for turning the board.
     */
    public byte gameMode = -1;
    static HG instance;
    /**
     * Width of one board cell in pixels: (spriteTable[224] - 2) / 8, where spriteTable[224] is the
     * frame width of board sprite 22. cellH below holds the same value for rows.
     */
    private short cellSize = 0;
    private short cellH = 0;
    /**
     * Left edge of the play grid on screen. The x of column c is boardX + c * cellSize.
     */
    public short boardX = 0;
    private short boardY = 0;
    private short boardRight = 0;
    private short boardCenterX = -1;
    /**
     * Frame of the hovering piece, kept within 0..spriteTable[251] - 1, the column count of sprite
     * 25 (8 in the sprite table). settlePiece copies it into layer 1 of the landed cell.
     */
    private short pieceFrame = 0;
    /**
     * x that the hover piece is sent back to when a sweep reaches an end with computerThinking
     * clear. updatePosition then takes column from it and moves the canvas to state 10.
     */
    public short computerX = -1;
    /**
     * Target x of the hover piece. updatePosition moves currentPos toward it by moveStep pixels a
     * frame.
     */
    public short nextPos = -1;
    /**
     * -1 for no motion, 0 toward smaller x, 1 toward larger x. computeNextPosition uses it to tell
     * a repeated step from a reversal.
     */
    public byte moveDirection = -1;
    public short currentPos = -1;
    /**
     * y of the hover piece: a hoverTable entry while it hovers, then the falling y inside
     * settlePiece.
     */
    private short pieceY = -1;
    /**
     * Frames that pieceFrame advances for each step of the hover piece, so the piece appears to
     * roll as it moves.
     */
    private short frameStep = 1;
    /**
     * Pixels the hover piece moves per frame. updateTarget makes it divide cellSize, so the steps
     * land exactly on cell edges.
     */
    private short moveStep = 3;
    /**
     * Pixels a piece falls per frame, used by settlePiece and updateFallingPieces.
     */
    public short fallSpeed = 1;
    public short hurrySpeed = 1;
    /**
     * Board column 0..7 of the hover or landing piece. isColumnFree also writes it, so a search or
     * a hasFreeColumn call changes it as a side effect.
     */
    public byte column = 0;
    /**
     * Board row where settlePiece put the last piece. The open-three test in findLines looks for
     * this cell in a run.
     */
    private byte landedRow = 0;
    /**
     * 1 when findLines should take the side from currentSide instead of its argument.
     * updateSidesToCheck sets it from the canvas state.
     */
    public byte sidesToCheck = 0;
    /**
     * settlePiece sets 11 to arm the open-three test in findLines, which replaces it with the side
     * owning an open run of three through the landed piece. resetLevel sets -1. In state 25 it
     * selects the taunting figure and the buttons of the message box.
     */
    public byte tauntSide = -1;
    /**
     * Set while the computer thread works. updatePosition keeps the hover sweeping between the
     * ends of the track until the thread has finished.
     */
    public boolean computerThinking = false;
    /**
     * Ten entries per sprite, laid out as described in drawSprite. initResources fills it, and
     * loadImages adds the frame sizes.
     */
    public static short[] spriteTable;
    /**
     * Packed three-letter name of the computer player, set by initGame from the locale.
     * computeMove plays a side whose counters[side][7] equals it, and name drawing leaves out its
     * first letter.
     */
    public static int computerName = 99;

    /**
     * drawItems draws the logo row only while this is set. dispatchAction keeps it equal to
     * menuShown.
     */
    static boolean logoShown = true;
    static boolean fallEnded = false;

    /**
     * scrollX counts up by one a frame in drawMainScreen until it reaches screenWidth. scrollY is
     * the y of the drifting decoration, set by resetLevel above the front row of ground.
     */
    private short scrollX = 0;
    private short scrollY = 0;

    /**
     * Vertical offset of the figure beside the board, and its speed per frame. drawMainScreen
     * moves the offset and stops the speed at either end.
     */
    public short slideOffset = 0;
    public short slideSpeed = 0;

    /**
     * Board size in pixels, spriteTable[224] - 2. It is used for the clip while runs are shown and
     * for the board's centre.
     */
    private short boardWidth = 0;
    private short boardHeight = 0;

    /**
     * Hover y at the centre start position, taken from hoverTable by updateTarget.
     */
    private short hoverY = -1;

    /**
     * Frame of sprite 19 drawn on the side panel. resetLevel picks it at random.
     */
    public byte turnFrame = 0;

    /**
     * Direction of the next board turn, 1 or 0, shown with sprite 47. Mode 0 sets -50, so no arrow
     * is drawn. updateTarget and computeMove also read it.
     */
    public byte rotation = 1;

    /**
     * Moves left until the board turns, shown as frame movesToTurn % 9 of sprite 48. movesPerTurn
     * keeps the starting count that configureByMode chose.
     */
    public byte movesToTurn = 4;
    public byte movesPerTurn = movesToTurn;

    /**
     * Counts down once a frame while runs are shown, and is set back to 4 after it drops below 0.
     */
    public int countdown = 4;

    /**
     * Winning side of the last round, read by resetLevel to choose who starts: -1 none, 0 or 1 a
     * side, 2 keeps the previous order. drawMainScreen also passes it to drawBox as the button
     * choice in state 15.
     */
    public byte winner = -1;

    /**
     * Characters wrapText breaks at. Text is split at the line breaks first; an over-long word is
     * cut after one of the separators, then after punctuation.
     */
    private static char[] lineBreaks = {'\n', ' '};
    private static char[] dateSeparators = {'-', ':', '/', '.'};
    private static char[] punctSeps = {',', '?', ';', '!'};

    /**
     * One generator shared by randomRange and randomBelow.
     */
    private static Random random = new Random();

    /**
     * Number of ints in the colour resource, kept by readColors.
     */
    private int colorCount = -1;

    /**
     * Status of the last record call: 0 on success, -1 on failure, and -2 on writing when space is
     * short or the store is not found.
     */
    private static int recordStatus = 0;

    /**
     * Per bundle, whether selectLanguage should load it even when its level is not 1.
     */
    private static boolean[] bundleLoaded = new boolean[HG.screenNames.length];
    /**
     * How the language is chosen, read from /ldf. 0 means none, and no strings are loaded. 1 uses
     * the default language, 2 the locale passed to selectLanguage, and 3 a lookup in
     * langOverrides.
     */
    private static byte langMode = 0;
    /**
     * Language code read from /ldf. loadLanguageFile falls back to it when currentLang is null.
     */
    private static String defaultLang = "";
    /**
     * For mode 3, pairs of locale and language code. selectLanguage compares the locale with [0]
     * and takes [1].
     */
    private static String[][] langOverrides = null;

    /**
     * Layout offsets: [0] and [1] shift the board and its frame, and [2] shifts the side panels.
     * resetLevel clears all three and then sets [2] from the screen height.
     */
    public static int[] offsets = new int[3];

    /**
     * Per side panel: [0] left x, [1] top y, and [2] the x where drawBox puts that side's button
     * under the message box.
     */
    public short[][] bounds = new short[2][4];

    /**
     * Padded 14x14 copy of the board for the search, with cell = row * 14 + column and rows
     * counted upward from the bottom. The play area is rows and columns 3..10; cells outside it
     * and in the cut corners hold 99. Board row r, column c is cell (10 - r) * 14 + 3 + c.
     */
    public static short[] boardCells = new short[14 * 14];
    /**
     * Per padded column, the cell index where the next piece goes. markAndAdvance adds 14, one row
     * up, for each piece placed.
     */
    public static short[] columnTops = new short[14];

    /**
     * Moves made in the round. At levels 2 and 3, computeMove always searches during the first 8.
     */
    public int moveCount;

    /**
     * True until the computer's first target of the round is chosen. updateTarget plays that first
     * move right away on boardCells.
     */
    boolean openingMove = true;
    /**
     * Cell of boardCells that the computer last took, or -1 when playMove refused the column.
     * settlePiece lands the piece in the matching board row.
     */
    int placedCell;

    /**
     * One-element holders for the column searchBestColumn chooses. computeMove may replace
     * bestMoves with its own holders.
     */
    private int[] bestMoves = new int[1];
    private int[] moveBuffer = new int[1];

    private short nextScreen = -1;
    private short screenTicks = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public int[][] valueTable = new int[2][9];
    private short selectedIndex = -1;
    public short lastIndex = -1;
    public short scaleX = 1;
    public short scaleY = 1;

    /**
     * Per bundle: 1 loads at language selection, 4 loads on the first getString, and other values
     * load only when bundleLoaded is set.
     */
    private static byte[] bundleLevels = {
        1,  1,  1,  2
    };

    /**
     * Bundle level that getString loads on demand.
     */
    private static final byte MODE_DISPOSE = 4;

    /**
     * Loaded strings per bundle, null while a bundle is not loaded.
     */
    private static String[][] bundleStrings = new String[ screenNames.length ][];

    /**
     * Body of the language file being parsed. It is kept only during loadLanguageFile so that
     * readString can read from it.
     */
    private static byte[] langData = null;
    private static String currentLang = "";

    public static int[][] soundTable = null;
    private static Object[] soundPlayers;
    public static int[][] playerMap;
    public static byte[] soundStates;
    private static int[] pausedSounds;
    public static long[] playerTimes;
    /**
     * Volumes from 0 to 125. playSound scales them to a VolumeControl level of 255 * volume / 125,
     * so 100 gives 204.
     */
    private static short musicVolume = 100;
    private static short effectVolume = 100;

    private static final byte MODE_NONE = 0;
    private static final byte MODE_EXTERNAL = 2;

    /**
     * Indexed by column 2 of soundTable. mediaTypes at the same index holds the content type given
     * to Manager, which is empty for two of the formats.
     */
    private static String[] fileExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav" };

    private static String[] mediaTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav"};

    /**
     * Number of rows in soundTable and in the parallel sound arrays.
     */
    public static int soundCount = 0;
    /**
     * Thread that plays streamed rows. initSounds or playSoundGroup starts it when needed.
     */
    private static QueueDrainer soundDrainer;
    /**
     * When true, stopSound deallocates players after stopping them, and playSound accepts a
     * REALIZED player as ready. When false, only PREFETCHED counts as ready.
     */
    private static boolean sfxEnabled = true;
    /**
     * Decides ties in priority: in game, an equal priority may interrupt and replace a sound;
     * otherwise it must be strictly higher.
     */
    private static boolean inGame = true;
    /**
     * Rewind each sound to its start before it plays.
     */
    private static boolean rewindOnPlay = true;

    /**
     * When set, queueSound keeps one pending id for playPendingSound instead of playing at once,
     * and a stop inside playSound stops every sound.
     */
    static boolean queueSounds = true;

    /**
     * Reload attempts used by loadPlayer over the whole run.
     */
    private static int loadRetries = 0;
    /**
     * Tries made by the current playSound call, reset after each call.
     */
    private static int attemptCount = 0;
    private static boolean soundsReady = false;

    /**
     * Id waiting for playPendingSound, -1 when none.
     */
    private static int pendingSound = -1;

    /**
     * True between pauseSounds and resumeSounds. playerUpdate and queueSound ignore events and
     * requests meanwhile.
     */
    static boolean soundsPaused = false;

    /**
     * Time in milliseconds at which the current pause began.
     */
    private static long pauseTime = 0L;

    /**
     * Per theme: [0] is the figure's body sprite, whose face is sprite [0] - 1; [1] is the
     * animations slot that animates the face; [2] is the animation played there. Theme 0 uses body
     * 24, face 23, slot 2 and animation 6.
     */
    private static short[][] themeFigures = {{24, 2, 6}, {27, 3, 7}, {30, 4, 8}, {33, 5, 9}};
    // Current sprite clip area: edges, then clip width and height
    private static int clipTop;
    private static int clipLeft;
    private static int clipRight;
    private static int clipBottom;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Menu area: the left x and width of the rows, and the top y and height of the panel.
     * enterScreen sets them from the logo, the fonts and the bottom bar.
     */
    private static int itemX = 0;
    static int panelY = 0;
    private static int itemWidth = 0;
    static int panelHeight = 0;
    /**
     * Menu screen shown, as an index into screenItems, or -1 before the first.
     */
    static int currentScreen = -1;
    /**
     * Row index in screenItems of the selected item.
     */
    static int selectedRow = 0;
    /**
     * One entry per check row (type 102), in row order: 1 checked, 2 not checked.
     */
    private static byte[] checkStates;
    /**
     * The three letters (0..25) of a name being entered, or null. Names are stored packed one
     * letter per byte, with the first letter lowest.
     */
    private static int[] nameLetters;
    /**
     * Score table of six rows, each {first name, first score, second name, second score}. -1 in
     * the names marks a free row.
     */
    private static int[][] pairs;
    /**
     * Saved player names, packed in column 0 like nameLetters, with -1 marking a free row. Code
     * that appends uses countUsed as the next index, so used rows are expected at the front.
     */
    private static int[][] players;
    /**
     * Names listed as opponents, rebuilt by fillList with the computer first.
     */
    private static int[][] opponents;
    /**
     * Per theme: {index, 0 if free or -1 if taken by the player}. freeThemes clears the marks.
     */
    private static int[][] themes;

    private short lastKey2 = -1;
    private short frameIndex = 0;
    private short rowOffset = 0;
    private short columnOffset = 0;
    private short pageIndex = 0;
    private short pendingIndex = -1;
    public byte maxLives = 4;
    public byte lives = maxLives;
    public byte bonus = 0;
    private int[] lastCell = new int[]{-1, -1};
    public long introDeadline = 0L;
    /**
     * y at which the first menu row is drawn. Scrolling moves it above panelY, and enterScreen
     * resets it to panelY.
     */
    static int cursorY=0;
    /**
     * True while menu screens are shown rather than the game. dispatchAction keeps logoShown and
     * the touch buttons in step with it.
     */
    static boolean menuShown = true;
    /**
     * Back stack holding three Integers per level, pushed in the order screen, selected row,
     * cursorY.
     */
    static Stack navStack=new Stack();
    /**
     * Text of each row of the current screen, filled by enterScreen. Text blocks and soft-key rows
     * leave null.
     */
    private static String[] itemLabels=null;
    /**
     * Wrapped lines of each text-block row, in row order.
     */
    private static String[][] itemLines=null;
    /**
     * Number of rows in the current screen, set by enterScreen and measureItems.
     */
    static int rowCount=0;
    /**
     * Action and icon of the right and left soft keys, -1 when a key is not shown.
     */
    static int rightKeyAction=-1;
    static int leftKeyAction=-1;
    private static int rightKeyIcon=-1;
    private static int leftKeyIcon=-1;
    /**
     * Set by drawItems when a row below the selection is drawn after a text block. selectNextRow
     * then jumps to firstBelowRow.
     */
    private static boolean rowBelowBlock = false;
    private static int firstBelowRow = -1;
    /**
     * Lines of the message box as layoutText wrapped them.
     */
    static String[] messageLines=null;
    /**
     * Letter being edited, 0..2.
     */
    private static byte letterIndex;
    /**
     * Row in players of the human player. fillList leaves that row out of the opponent list.
     */
    private static byte playerRow;
    /**
     * [0] is the chosen players row and [1] the chosen opponents row, -1 when none.
     */
    private static int[] chosenRows={-1, -1};
    /**
     * -1 when deletion starts from the player list, 23 when it starts from the opponent list.
     */
    private static int deleteList=-1;

    /**
     * Height of all rows of the current screen, measured by enterScreen.
     */
    static int totalHeight = 0;
    /**
     * Markers set by drawItems. blockShown is set when a drawn text block follows the last drawn
     * row above the selection; rowSeen once an ordinary row is measured. lastDrawnRow is the last
     * ordinary row drawn, and blockRow the row of such a block.
     */
    private static boolean blockShown = false;
    private static boolean rowSeen = false;
    private static int lastDrawnRow = 0;
    private static int blockRow=-1;

    /**
     * Seven settings bytes kept in record 1. Bytes 1, 2 and 5 exclude one another, and flag 0
     * means none of them is set. Bytes 3 and 6 are separate on/off choices.
     */
    private static byte[] flagBytes = new byte[7];

    /**
     * Frame states of four ints each, made by initAnimations and moved on with advanceFrame.
     */
    public static int[][] animations = null;

    public String statusText=null;
    /**
     * Whether the board sprite is drawn.
     */
    public boolean boardShown=true;
    /**
     * Geometry of the message box and its window of shown lines, laid out by layoutText.
     */
    private static int[] messageBox;
    /**
     * Which scroll arrows the message box shows: -1 none, 0 up, 1 down, 2 both. scrollMessage sets
     * it.
     */
    int messageArrows=-1;
    //上下滚动箭头的闪烁计数
    private static int[] arrowFlash={0, 0};

    private short scrollOffs = 0;
    private short[][] shortTable;
    private short firstIndex = -1;
    private short secondIndex = -1;
    private short indexCount = 0;
    private short thirdIndex = -1;
    private short indexStep = 1;
    public short shortCounter = 1;
    public byte modeFlag = 1;
    public byte stateFlag = 0;
    public long timestamp = 0L;
    /**
     * Row of pairs for the current two names, found by findOrAddPair. savePair writes the scores
     * there.
     */
    private static int pairRow = -1;
    /**
     * Theme shown on the theme screens, 0..3.
     */
    private static byte currentTheme = 0;
    private static int[] colorIndex = {0, 0};
    /**
     * Last evaluate result in chooseMove: 1 win, -1 board full, 0 otherwise.
     */
    private int lastResult = -1;

    public boolean active = true;
    private short step = 0;
    public byte selection = -1;
    private short selectedColumn = -1;
    private short remaining = 3;
    public short stage = 1;
    public int interval = 4;
    private static short limit = 100;
    private static int currentRecordStoreId = -1;
    public static int[] highScores = new int[3];
    public short[][] playerStats = new short[2][4];
    /**
     * Scratch board and column tops for computeMove's look at the turned board.
     */
    private static short[] rotatedBoard = new short[196];
    private static short[] rotatedHeights = new short[14];
    /**
     * 8x8 buffers for that look: the board as it is after the move, then after the pieces have
     * fallen.
     */
    private static short[][][] gridBuffer = new short[8][8][1];
    private static short[][][] settledGrid = new short[8][8][1];
    /**
     * Cell that computeMove played on the turned scratch board.
     */
    private int predictedCell;
    /**
     * Level of the computer's search, set by menu actions 16 and 28.
     */
    private int computerLevel;

    /**
     * One image slot per sprite id of spriteTable.
     */
    static Image[] spriteImages;
    /**
     * Animations 1 to 11: {sprite or -1 to keep the row's sprite, the animation that follows (-1
     * stops, -2 picks one of the listed ids), frames...}.
     */
    static short[][] animationTable = {
        {},
        {3, 1, 0, 1, 2, 3, 2, 1},
        {5, 2, 0, 1, 2, 3, 2, 1},
        {-1, -1, 1, 2, 1, 2, 1, 2, 1, 2},
        {-1, -1, 1, 2, 1, 2, 1, 2, 1, 2},
        {24, 5, 0, 0, 1, 1},
        {23, -1, 1, 2, 1, 0},
        {26, -1, 1, 2, 1, 0},
        {29, -1, 1, 2, 1, 0},
        {32, -1, 1, 2, 1, 0},
        {39, 10, 0, 1},
        {41, -1, 0, 1, 2, 1, 0}
    };
    /**
     * Per theme, the first string id of the 12 taunts ([0]) and of the 10 victory lines ([1]).
     */
    static int[][] themeTexts = {
        {65548, 65548, 65548, 65548},
        {65560, 65560, 65560, 65560}
    };
    /**
     * Y of the piece hovering over the board, for each 3 pixels of x from boardX.
     */
    static short[] hoverTable = {
        44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44,
        44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44
    };
    /**
     * The menu screens, four ints a row: text id, target (screen or action), type, value. Every
     * screen starts with the logo row (51): it is measured but not drawn as a row, which puts the
     * touch area of each row where drawItems draws it. A heading row (1) follows it.
     */
    static int[][] screenItems = {
        // 0 main menu
        {-1, 0, 51, 0, 1, 35, 101, 0, 2, 18, 101, 0, 3, 2, 100, 0, 4, 3, 100, 0, 5, 1, 100, 0,
         6, 5, 101, 0, 67, 204, 101, 0xFF01, 7, 2, 101, 0},
        // 1 about
        {-1, 0, 51, 0, 5, -1, 1, 0, -1, 1, 104, 0},
        // 2 settings
        {-1, 0, 51, 0, 8, 0, 102, 0, 9, 1, 102, 0, 10, 2, 102, 0, 11, 7, 102, 0, 12, 3, 102, 1,
         13, 4, 102, 1, 14, 9, 2, 0, 15, 10, 3, 3},
        // 3 help
        {-1, 0, 51, 0, -1, 5, 104, 0, 54, 19, 101, 0},
        {},
        {},
        {},
        // 7 in-game menu
        {-1, 0, 51, 0, 16, 3, 101, 0, 3, 2, 100, 0, 4, 3, 100, 0, 17, 4, 101, 0, 7, 2, 101, 0},
        // 8 sound prompt
        {-1, 0, 51, 0, 18, -1, 1, 0, 19, 11, 101, 0, 20, 12, 101, 0},
        // 9 pair table
        {-1, 0, 51, 0, 21, -1, 1, 0, -1, 0, 110, 0, 22, 20, 2, 3},
        // 10 name already used
        {-1, 0, 51, 0, 46, -1, 1, 0, 48, 0, 103, 0},
        // 11 touch controls
        {-1, 0, 51, 0, 54, -1, 1, 0, -1, 2, 104, 0},
        {},
        {},
        {},
        {},
        // 16 computer level
        {-1, 0, 51, 0, 31, 16, 101, 1, 32, 16, 101, 2, 33, 16, 101, 3, 34, 16, 101, 4, 27, 39, 3, 2},
        {},
        // 18 empty pair table
        {-1, 0, 51, 0, 21, -1, 1, 0, -1, 3, 104, 0},
        // 19 game mode
        {-1, 0, 51, 0, 26, -1, 1, 0, 28, 28, 101, 0, 29, 28, 101, 1, 30, 28, 101, 2, -1, 0, 53, 0,
         27, 39, 3, 2},
        // 20 player menu
        {-1, 0, 51, 0, 35, -1, 1, 0, 36, 30, 101, 0, 37, 32, 101, 0, 27, 14, 3, 2},
        // 21 opponent menu
        {-1, 0, 51, 0, 41, -1, 1, 0, 42, 31, 101, 0, 43, 32, 101, 0, 27, 38, 3, 2},
        // 22 player list: fillList puts the players between the first two and the last two rows
        {-1, 0, 51, 2, 38, -1, 1, 0, 39, 33, 2, 3, 27, 8, 3, 2},
        // 23 opponent list: the computer comes first
        {-1, 0, 51, 2, 44, -1, 1, 0, 39, 33, 2, 3, 27, 8, 3, 2},
        // 24 player's name
        {-1, 0, 51, 0, 45, -1, 1, 0, -1, 0, 108, 0},
        // 25 opponent's name
        {-1, 0, 51, 0, 45, -1, 1, 0, -1, 0, 108, 0},
        // 26 player list full
        {-1, 0, 51, 0, 49, -1, 1, 0, 51, 0, 103, 0, 36, 30, 101, 0},
        // 27 opponent list full
        {-1, 0, 51, 0, 49, -1, 1, 0, 51, 0, 103, 0, 42, 31, 101, 0},
        // 28 pair table full
        {-1, 0, 51, 0, 23, -1, 1, 0, 24, 0, 103, 0, 25, 21, 101, 0},
        // 29 delete confirmation
        {-1, 0, 51, 0, 40, -1, 1, 0, 19, 34, 101, 0},
        // 30 player's theme
        {-1, 0, 51, 0, 52, -1, 1, 0, -1, 0, 105, 0, 27, 38, 3, 2},
        // 31 opponent's theme
        {-1, 0, 51, 0, 52, -1, 1, 0, -1, 0, 105, 0, 27, 39, 3, 2},
        {},
        {},
        {},
        {},
        {},
        // 37 pair table cleared
        {-1, 0, 51, 0, 21, -1, 1, 0, -1, 3, 104, 0, 17, 14, 3, 2}
    };


    /**
     * Scans rows, columns and diagonals for runs of four or more pieces of one side and adds each
     * run to foundLines. Returns that side, or -100 if none was found.
     */
    public final byte findLines(byte player) {
        // The field is replaced on entry, so a run array left from an earlier call is never
        // written to again.
        candidateLine = null;
        candidateLine = new short[8][5];
        // Piece value to look for: 1 for side 0 and 2 for side 1, matching what settlePiece stores
        // in layer 0.
        int piece = 0;
        byte found = -100;
        byte side;
        // With sidesToCheck 1 the side comes from the currentSide field and the argument is ignored.
        if (sidesToCheck == 1) {
            side = this.currentSide;
        } else {
            side = player;
        }
        if (side == 0) {
            piece = 1;
        } else if (side == 1) {
            piece = 2;
        }
        // rows
        for (int row = 0; row < 8; row++) {
            int run = 0;
            // last starts as the line's first cell, so that cell can open a run on the first
            // comparison.
            short last = board[row][0][0];
            for (int col = 0; col < 8; col++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        // foundLines keeps a reference to each reported run, so a fresh array is made
                        // before each new run. Reusing one array would overwrite runs already
                        // stored.
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    // Slots hold x, y, frame, board row and board column. setRunFrames fills the
                    // frame when the run is reported.
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    // No later cell will break a run that ends on the line's last cell, so it is
                    // reported here. A run of four that continues through later cells is reported
                    // once, when it ends.
                    if (++run >= 4) {
                        if (col == 7) {
                            // Each report adds two foundLines entries: the side as an Integer, then
                            // the run's cell array.
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row;
                        int nextCol = col + 1;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row;
                            int prevCol = col - 3;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    // A run of four or more broken by this cell is reported before this cell is
                    // looked at.
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    // The breaking cell may itself start a new run, so it becomes slot 0 with run
                    // 1 when it holds piece.
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // columns
        for (int col = 0; col < 8; col++) {
            int run = 0;
            short last = board[0][col][0];
            for (int row = 0; row < 8; row++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    if (++run >= 4) {
                        if (row == 7) {
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row + 1;
                        int nextCol = col;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row - 3;
                            int prevCol = col;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // diagonals going down-right, starting on the top row
        for (int start = 0; start < 5; start++) {
            int run = 0;
            short last = board[0][start][0];
            int end = 8 - start - 1;
            int row = 0;
            for (int col = start; col < 8 || row < 8 - start; col++, row++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    if (++run >= 4) {
                        if (row == end || col == 7) {
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row + 1;
                        int nextCol = col + 1;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row - 3;
                            int prevCol = col - 3;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // diagonals going down-right, starting on the left column
        for (int start = 1; start < 5; start++) {
            int run = 0;
            short last = board[start][0][0];
            int end = 8 - start - 1;
            int row = start;
            for (int col = 0; col < 8 - start && row < 8; col++, row++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    if (++run >= 4) {
                        if (row == 7 || col == end) {
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row + 1;
                        int nextCol = col + 1;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row - 3;
                            int prevCol = col - 3;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // diagonals going up-right, starting on the left column
        for (int start = 3; start < 8; start++) {
            int run = 0;
            short last = board[start][0][0];
            int end = start;
            int row = start;
            for (int col = 0; col < start + 1 && row >= 0; col++, row--) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    if (++run >= 4) {
                        if (row == 0 || col == end) {
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row - 1;
                        int nextCol = col + 1;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row + 3;
                            int prevCol = col - 3;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // diagonals going down-left, starting on the right column
        for (int start = 1; start < 5; start++) {
            int run = 0;
            short last = board[start][0][0];
            int end = start;
            int row = start;
            for (int col = 7; col > start - 1 && row < 8; col--, row++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    if (++run >= 4) {
                        if (row == 7 || col == end) {
                            foundLines.addElement(new Integer(side));
                            setRunFrames((short) side, candidateLine);
                            markRun(candidateLine);
                            foundLines.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isLastPieceOnLine() && tauntSide == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row + 1;
                        int nextCol = col - 1;
                        if (nextRow >= 0 && nextCol >= 0 && nextRow < board.length && nextCol < board[nextRow].length && board[nextRow][nextCol][0] == 0) {
                            open = true;
                        }
                        if (!open) {
                            int prevRow = row - 3;
                            int prevCol = col + 3;
                            if (prevRow >= 0 && prevCol >= 0 && prevRow < board.length && prevCol < board[prevRow].length
                                    && board[prevRow][prevCol][0] == 0) {
                                open = true;
                            }
                        }
                        if (open) {
                            tauntSide = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        foundLines.addElement(new Integer(side));
                        setRunFrames((short) side, candidateLine);
                        markRun(candidateLine);
                        foundLines.addElement(candidateLine);
                        found = side;
                        counters[side][6] = 1;
                    }
                    if ((last = board[row][col][0]) == piece) {
                        candidateLine = null;
                        candidateLine = new short[8][5];
                        candidateLine[0][0] = indexToX(col);
                        candidateLine[0][1] = indexToY(row);
                        candidateLine[0][3] = (short) row;
                        candidateLine[0][4] = (short) col;
                        run = 1;
                    } else {
                        run = 0;
                    }
                }
            }
        }
        // found starts at -100, so both branches give -100 when this call reported nothing.
        if (foundLines.size() != 0) {
            return found;
        }
        return -100;
    }


    public final boolean hasFreeColumn() {
        // Each isColumnFree call also writes column, so a call here leaves column at 7.
        boolean result = false;
        for (int i = 0; i < 8; i++) {
            if (isColumnFree(i)) {
                result = true;
            }
        }
        return result;
    }


    public final boolean isColumnFree(int index) {
        // The index reaches the loop through the column field, which keeps it afterwards.
        // chooseMove calls this for every column it tries, so column changes during a search.
        instance.column = (byte) index;
        boolean foundBlock = false;
        // A column counts as free when any of its eight cells is 0. The cut corners hold -1 or -2
        // and do not count.
        for (int i = 0; i < 8; i++) {
            if (this.board[i][column][0] == 0) {
                foundBlock = true;
            }
        }
        return foundBlock;
    }


    public final boolean hasMovingPieces() {
        // True while any cell holds a piece of either side (1 or 2), or one of the values 100 or
        // 200 that state 24 passes through while fading.
        boolean flag = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if ((this.board[row][col][0] == 1) || (this.board[row][col][0] == 2) || (this.board[row][col][0] == 100) || (this.board[row][col][0] == 200)) {
                    flag = true;
                }
            }
        }
        return flag;
    }


    /**
     * Unfilled slots hold row 0 and column 0, so a last piece on the top-left cell matches any run
     * shorter than eight.
     */
    private boolean isLastPieceOnLine() {
        boolean found = false;
        for (int i = 0; i < 8; i++) {
            // landedRow and column name the cell of the piece that settlePiece put down last.
            if (candidateLine[i][3] == landedRow && candidateLine[i][4] == column) {
                found = true;
            }
        }
        return found;
    }


    public final void computeDropOffsets() {
        // For each column, walks up from the bottom row, adding cellH for every empty cell. Each
        // piece stores in layer 5 the pixels of empty cells below it, which is how far it will
        // fall. For example, a piece in row 5 with rows 6 and 7 empty gets 2 * cellH. Corner cells
        // neither count nor move.
        int heapY = 0;
        for (int i = 0; i < 8; i++) {
            heapY = 0;
            for (int row = 7; row >= 0; row--) {
                if ((this.board[row][i][0] == 1) || (this.board[row][i][0] == 2)) {
                    this.board[row][i][5] = (short) heapY;
                } else if (this.board[row][i][0] == 0) {
                    heapY += cellH;
                }
            }
        }
    }


    public final boolean updateFallingPieces() {
        // Moves each piece with distance left in layer 5 down by fallSpeed a frame. A piece that
        // arrives is written into the row under its y with value 10 or 20 for one frame. The next
        // call turns that back into 1 or 2 and plays sound 17. Returns true while anything still
        // falls or is marked as just landed.
        short[][][] nboard = new short[8][8][7];
        int heapY = 0;
        columnAt(fallSpeed);
        // Rows are visited from the bottom up, so when a piece lands, its target row lower down
        // has already been copied into nboard.
        for (int row = 7; row >= 0; row--) {
            for (int i = 0; i < 8; i++) {
                // nboard shares the cell arrays of board. A landed piece's data written into
                // nboard's target cell also changes that board cell.
                nboard[row][i] = this.board[row][i];
                if (this.board[row][i][5] <= 0) {
                    if ((this.board[row][i][0] == 10) || (this.board[row][i][0] == 20)) {
                        // A cell marked 10 or 20 on the previous frame becomes 1 or 2 again here.
                        this.board[row][i][0] = (short) (this.board[row][i][0] / 10);
                        if (getSoundState(17) != 0) {
                            playSound(17);
                        }
                    }
                } else {
                    this.board[row][i][5] = (short) (this.board[row][i][5] - fallSpeed);
                    this.board[row][i][4] = (short) (this.board[row][i][4] + fallSpeed);
                    if (this.board[row][i][5] <= 0) {
                        nboard[row][i][5] = 0;
                        // Target row from the piece's y after the move. With boardY 40, cellH 20
                        // and y 140, the row is 5.
                        heapY = (this.board[row][i][4] - boardY) / cellH;
                        nboard[heapY][i][4] = (short) (boardY + (heapY * cellH));
                        nboard[heapY][i][5] = 0;
                        // Multiplying by 10 gives 10 or 20, the just-landed mark for this frame.
                        // The source cell is emptied below.
                        nboard[heapY][i][0] = (short) (this.board[row][i][0] * 10);
                        nboard[heapY][i][1] = this.board[row][i][1];
                        nboard[row][i][0] = 0;
                    }
                }
            }
        }
        // Rows not touched in the loop still hold board's own cell arrays, so nothing is lost by
        // the swap.
        this.board = nboard;
        boolean flag = false;
        for (int row = 0; row < 8; row++) {
            for (int i = 0; i < 8; i++) {
                if (this.board[row][i][5] != 0) {
                    flag = true;
                }
                if ((this.board[row][i][0] == 10) || (this.board[row][i][0] == 20)) {
                    flag = true;
                }
            }
        }
        return flag;
    }


    /**
     * Column 0..7 of an x on the board.
     */
    public final byte columnAt(int x) {
        return (byte) ((x - boardX) / cellSize);
    }

    private short indexToX(int col) {
        return (short) (boardX + col * cellSize);
    }

    private short indexToY(int row) {
        return (short) (boardY + row * cellH);
    }

    /**
     * Marks the run's cells in layer 6, so drawMainScreen leaves those pieces to the run's
     * animation. Slots of the run that were not filled hold y 0 and are skipped.
     */
    private void markRun(short[][] line) {
        for (int i = 0; i < line.length; i++) {
            if (line[i][1] != 0) {
                board[line[i][3]][line[i][4]][6] = -1;
            }
        }
    }

    /**
     * Gives each cell of the run its start frame in slot 2, one step apart along the run, within
     * the frame count of the side's run sprite.
     */
    private void setRunFrames(short side, short[][] line) {
        int frames = spriteTable[themeSprites[counters[side][3]][0] * 10 + 1];
        for (int i = 0; i < line.length; i++) {
            line[i][2] = (short) (i % frames);
        }
    }

    /**
     * Canvas state 11, once a frame: the dropped piece falls from its hover y by fallSpeed pixels
     * down its column to the cell that playMove took on boardCells (placedCell). There it becomes a
     * piece of the board, and state 14 looks for a line through it.
     */
    public final void settlePiece() {
        // Padded row of placedCell turned into a board row. Cell 45 + c lies in padded row 3,
        // which is board row 10 - 3 = 7, the bottom row.
        int row = 10 - placedCell / 14;
        int landY = indexToY(row);
        // The piece falls fallSpeed pixels a frame and returns early until it reaches the row's y.
        pieceY = (short) (pieceY + fallSpeed);
        if (pieceY < landY) {
            return;
        }
        pieceY = (short) landY;
        // Layer 0 gets the side's piece value (1 or 2), and the landed piece keeps the frame it
        // had while hovering.
        board[row][column][0] = (short) (currentSide + 1);
        board[row][column][1] = pieceFrame;
        landedRow = (byte) row;
        tauntSide = 11;
        // Sound 17 plays only when its state is not 0, so a landing sound that is already playing
        // is not restarted.
        if (getSoundState(17) != 0) {
            playSound(17);
        }
        canvas.setState(14);
    }

    public final boolean isAlignedToCell() {
        // True when currentPos is on a cell's left edge. With boardX 30 and cellSize 20, position
        // 70 is aligned and 75 is not.
        if (((currentPos - boardX) % cellSize) == 0) {
            return true;
        }
        return false;
    }


    /**
     * The step (spriteTable[224] - 2) / 8 is one cell; for example, 162 gives 20. Direction 0
     * moves toward smaller values and 1 toward larger.
     */
    public final short computeNextPosition(byte direction, int offset, int pos) {
        int nextPosition = pos;
        // Moving again in the same direction, or from rest, steps a whole cell from pos. Reversing
        // snaps to the start of the cell containing offset: 57 becomes 50 when (57 - boardX) % 20
        // is 7.
        if (direction == 0) {
            if (moveDirection == 0 || moveDirection == -1) {
                nextPosition = pos - (spriteTable[224] - 2) / 8;
            } else {
                nextPosition = offset - (offset - boardX) % ((spriteTable[224] - 2) / 8);
            }
        } else if (direction == 1) {
            if (moveDirection == 1 || moveDirection == -1) {
                nextPosition = pos + (spriteTable[224] - 2) / 8;
            } else {
                // The start of the next cell: 57 gives 57 - 7 + 20 = 70.
                nextPosition = offset - (offset - boardX) % ((spriteTable[224] - 2) / 8) + (spriteTable[224] - 2) / 8;
            }
        }
        // A target outside boardX..(boardRight - step) is dropped and pos comes back unchanged.
        // The direction is recorded either way.
        if (nextPosition >= boardX && nextPosition <= boardRight - (spriteTable[224] - 2) / 8) {
            pos = (short) nextPosition;
        }
        moveDirection = direction;
        return (short) pos;
    }


    /**
     * Moves currentPos by moveStep toward nextPos: mode 0 toward smaller values, mode 1 toward
     * larger. With allowSwap 0 the ends of the track turn the motion back; with 1, arrival can
     * switch to state 11.
     */
    public final void updatePosition(int mode, int allowSwap) {
        int nextPosition = 0;
        int apply = 0;
        if (mode == 0) {
            nextPosition = currentPos - moveStep;
            // A step is taken only while it does not pass nextPos. At the target, a held touch
            // extends the target by another cell in the same direction from the second overshoot
            // on, and a released touch snaps the piece onto nextPos.
            if (nextPosition >= nextPos) {
                apply = 1;
                // Java's % keeps the sign of the left operand, so a negative frame is wrapped back
                // into 0..spriteTable[251]-1.
                pieceFrame = (short) ((pieceFrame - frameStep) % spriteTable[251]);
                if (pieceFrame < 0) {
                    pieceFrame = (short) (pieceFrame + spriteTable[251]);
                }
            } else if (nextPosition < nextPos) {
                GameCanvas.dragLocked = false;
                if (GameCanvas.touchActive) {
                    GameCanvas.holdCounter++;
                    if (GameCanvas.holdCounter > 1) {
                        instance.nextPos = instance.computeNextPosition((byte) 0, instance.currentPos, instance.nextPos);
                    }
                } else {
                    currentPos = nextPos;
                }
            }
        } else if (mode == 1) {
            nextPosition = currentPos + moveStep;
            if (nextPosition <= nextPos) {
                apply = 1;
                // Adding keeps the frame non-negative, so % alone keeps it in range.
                pieceFrame = (short) ((pieceFrame + frameStep) % spriteTable[251]);
            } else if (nextPosition > nextPos) {
                GameCanvas.dragLocked = false;
                if (GameCanvas.touchActive) {
                    GameCanvas.holdCounter++;
                    if (GameCanvas.holdCounter > 1) {
                        instance.nextPos = instance.computeNextPosition((byte) 1, instance.currentPos, instance.nextPos);
                    }
                } else {
                    currentPos = nextPos;
                }
            }
        }
        // The step is taken only if it stays within boardX..(boardRight - cellSize).
        if (nextPosition >= boardX && nextPosition <= boardRight - cellSize && apply != 0) {
            currentPos = (short) nextPosition;
        }
        // At either end the motion turns. With computerThinking set, the target becomes the other end, and
        // computerThinking is cleared once the computer thread has finished; computerThread must be non-null
        // here. Otherwise the computer thread is dropped, the target returns to computerX and the
        // canvas goes to state 10.
        if (allowSwap == 0) {
            if (nextPosition <= boardX) {
                currentPos = (short) boardX;
                if (computerThinking) {
                    nextPos = (short) (boardRight - cellSize);
                    if (!canvas.computerThread.isAlive()) {
                        computerThinking = false;
                    }
                } else {
                    canvas.computerThread = null;
                    nextPos = computerX;
                    column = instance.columnAt(instance.nextPos);
                    canvas.setState(10);
                }
                moveDirection = 1;
            } else if (nextPosition >= boardRight - cellSize) {
                currentPos = (short) (boardRight - cellSize);
                if (computerThinking) {
                    nextPos = (short) boardX;
                    if (!canvas.computerThread.isAlive()) {
                        computerThinking = false;
                    }
                } else {
                    canvas.computerThread = null;
                    nextPos = computerX;
                    column = instance.columnAt(instance.nextPos);
                    canvas.setState(10);
                }
                moveDirection = 0;
            }
        }
        // hoverTable holds one y per 3 pixels from boardX; the index is clamped to the table. With
        // currentPos - boardX = 62 the index is 20.
        int pos = (currentPos - boardX) / 3;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= hoverTable.length) {
            pos = hoverTable.length - 1;
        }
        pieceY = (short) (0 + hoverTable[pos]);
        if (allowSwap == 1) {
            // State 11 is entered only when the position has reached its target and slot 7 of the
            // currentSide's counters equals computerName.
            if (currentPos == nextPos && counters[currentSide][7] == computerName) {
                canvas.setState(11);
            }
        }
    }


    static {
        // Theme rows use themeSprites' layout {run sprite, second value, fading sprite, piece
        // sprite}. Theme 0 uses run sprite 43, fading sprite 55 and piece sprite 25.
        themeSprites = new short[][]{{43, 1, 55, 25}, {44, 2, 52, 28}, {45, 3, 53, 31}, {46, 2, 54, 34}};
        canvas = null;
        instance = null;
    }


    /**
     * Resets the board and the per-round state.
     *
     * <p>Cells of the 14x14 grid outside the inner 8x8 area, and twelve cells
     * near its corners, are marked with {@code 99}; the 8x8 piece grid is
     * rebuilt, the side panel bounds are laid out, the starting side is
     * chosen and the board geometry is recomputed.
     */
    public final void resetLevel() {
        // -1 disarms findLines' open-three test until the next landing.
        tauntSide = -1;
        instance.bestMoves[0] = 0;
        instance.moveBuffer[0] = 0;
        instance.openingMove = true;

        // Play cells are rows and columns 3..10. The three-cell padding of 99 keeps evaluate's
        // walks of up to three steps (±1, ±13, ±14, ±15) inside the array.
        for (int cell = 0; cell < 196; cell++) {
            if (cell % 14 > 2 && cell % 14 < 11 && cell / 14 > 2 && cell / 14 < 11) {
                boardCells[cell] = 0;
            } else {
                boardCells[cell] = 99;
            }
        }
        // These twelve cells match the corners that setBorders cuts. Cell 45 (padded row 3, column
        // 3) is board row 7, column 0, and cell 143 (row 10, column 3) is board row 0, column 0.
        boardCells[59] = 99;
        boardCells[45] = 99;
        boardCells[46] = 99;
        boardCells[143] = 99;
        boardCells[144] = 99;
        boardCells[129] = 99;
        boardCells[66] = 99;
        boardCells[52] = 99;
        boardCells[51] = 99;
        boardCells[150] = 99;
        boardCells[149] = 99;
        boardCells[136] = 99;
        // The column tops start above the cut corners, so the search never places a piece in them.
        resetColumnTops(columnTops);

        // Integer division. For example, spriteTable[224] = 170 gives a board width of 168 and a
        // cell size of 21. The cells below are laid out with it.
        cellSize = (short)((spriteTable[224] - 2) / 8);
        cellH = (short)((spriteTable[224] - 2) / 8);
        board = new short[8][8][7];
        // counter goes up for every layer, so layer 2 of cell (r, c) gets (r * 8 + c) * 7 + 2. For
        // example, cell (0, 1) gets 9.
        int counter = 0;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                for (int layer = 0; layer < 7; layer++) {
                    if (layer == 2) {
                        board[row][col][2] = (short) counter;
                    } else if (layer == 3) {
                        // Layers 3 and 4 start as offsets within the grid, without boardX or
                        // boardY.
                        board[row][col][3] = (short) (col * cellSize);
                    } else if (layer == 4) {
                        board[row][col][4] = (short) (row * cellH);
                    } else {
                        board[row][col][layer] = 0;
                    }
                    counter++;
                }
            }
        }

        // Cut corners get -2 in the top rows and -1 in the bottom rows. Neither is 0, 1 or 2, so
        // they count neither as empty nor as a piece.
        setBorders(board, -2, -1);

        int startX = (GameCanvas.screenWidth - spriteTable[184]) / 2 - 27 + offsets[0];
        int startY = 28 + offsets[1];
        int originX = startX;

        // offsets are cleared inside this loop, before boardX and boardY add offsets[0] and [1]
        // below, so only startX sees their earlier values.
        for (int slot = 0; slot < bounds.length; slot++) {
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = 0;
            // This makes the panel top screenHeight - spriteTable[245] + 26. For example, height
            // 320 and metric 40 give 306.
            offsets[2] = GameCanvas.screenHeight - 300;

            // Slot 0 is the left panel, starting at x = -10 and spanning three quarters of
            // spriteTable[244]. Slot 1 starts spriteTable[244] - 10 from the right edge and
            // spans a quarter of it.
            if (slot == 0) {
                bounds[slot][0] = -10;
                bounds[slot][2] = (short)(bounds[slot][0] + (spriteTable[244] / 4) * 3);
            } else {
                bounds[slot][0] = (short)(GameCanvas.screenWidth - spriteTable[244] + 10);
                bounds[slot][2] = (short)(bounds[slot][0] + spriteTable[244] / 4);
            }
            bounds[slot][1] = (short)(300 - spriteTable[245] + 26 + offsets[2]);
        }

        int side = 0;

        // winner -1 means no side is forced. The side is then random unless gameMode is 0, and
        // both counters[][5] get a fresh value in 30..50. winner 0 forces side 1 and winner 1
        // forces side 0.
        if (winner == -1) {
            if (gameMode != 0) {
                side = randomRange(0, 1);
            }
            counters[0][5] = (short) randomRange(30, 50);
            counters[1][5] = (short) randomRange(30, 50);
        } else if (winner == 0) {
            side = 1;
        } else if (winner == 1) {
            side = 0;
        }

        // winner 2 keeps the previous currentSide and counters[][0]. Otherwise the two sides
        // always get opposite values 0 and 1.
        if (winner != 2) {
            if (side == 0) {
                currentSide = 0;
                counters[0][0] = 0;
                counters[1][0] = 1;
            } else if (side == 1) {
                currentSide = 1;
                counters[0][0] = 1;
                counters[1][0] = 0;
            }
        }

        // winner applies to one reset only.
        winner = -1;
        counters[0][6] = -1;
        counters[1][6] = -1;

        // Each round starts with no moves, so computeMove's first-8-moves rule applies again.
        moveCount = 0;
        // Must run before updateTarget, which reads the rotation set here.
        configureByMode();
        // Gives 0..spriteTable[191] - 2, or 0 when the metric is 1 or less.
        turnFrame = (byte)randomBelow(spriteTable[191] - 1);
        boardWidth = (short)(spriteTable[224] - 2);
        boardHeight = (short)(spriteTable[224] - 2);
        // hurrySpeed holds the cell height. adjustSpeed changes fallSpeed only for other values.
        hurrySpeed = (short)cellH;

        // Board sprite position plus sprite 22's x offset (spriteTable[226]) plus 1. With a
        // 240-pixel screen, sprite 18 176 wide and offset 39, this gives 32 - 27 + 39 + 1 = 45.
        boardX = (short)((GameCanvas.screenWidth - spriteTable[184]) / 2 - 27 + offsets[0] + spriteTable[226] + 1);
        // 28 plus sprite 22's y offset (spriteTable[227], 40 in the table) gives 68 when
        // offsets[1] is 0.
        boardY = (short)(28 + offsets[1] + spriteTable[227]);
        // boardRight holds the x just past the board's right edge.
        boardRight = (short)(boardX + boardWidth);
        // Reads boardX, boardWidth, cellSize and boardRight, so it has to follow their assignment.
        updateTarget();
        // scrollX restarts at 0, and scrollY puts the drifting decoration on top of the front
        // ground row (sprite 37's height).
        scrollX = 0;
        scrollY = (short)(GameCanvas.screenHeight - spriteTable[375]);
        idleTicks = 0;
        slideOffset = 0;
        slideSpeed = 0;
    }


    /**
     * Switches {@code currentSide} between 0 and 1. Any other value is left
     * unchanged.
     */
    public final void toggleSide() {
        if (currentSide == 0) {
            currentSide = 1;
            return;
        }
        if (currentSide == 1) {
            currentSide = 0;
        }
    }


    /**
     * Writes the supplied values into twelve cells near the board corners:
     * {@code topValue} into rows 0 and 1, {@code bottomValue} into rows 6 and 7.
     *
     * @param cells       the board to modify
     * @param topValue    the value placed in the top corner cells
     * @param bottomValue the value placed in the bottom corner cells
     */
    private static void setBorders(short[][][] cells, int topValue, int bottomValue) {
        cells[0][0][0] = (short) topValue;
        cells[0][1][0] = (short) topValue;
        cells[0][6][0] = (short) topValue;
        cells[0][7][0] = (short) topValue;
        cells[1][0][0] = (short) topValue;
        cells[1][7][0] = (short) topValue;
        cells[6][0][0] = (short) bottomValue;
        cells[6][7][0] = (short) bottomValue;
        cells[7][0][0] = (short) bottomValue;
        cells[7][1][0] = (short) bottomValue;
        cells[7][6][0] = (short) bottomValue;
        cells[7][7][0] = (short) bottomValue;
    }


    /**
     * Rotates the 8×8 board by 90 degrees; 0 and 1 select the two directions.
     * For any other value the board is replaced by an empty one. The border
     * cells are written again afterwards.
     *
     * @param dir the rotation direction, 0 or 1
     * @return the updated board
     */
    public final short[][][] rotateBoard(int dir) {
        short[][][] next = new short[8][8][7];
        int idx = 0;

        if (dir == 1) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    // For dir 1, new cell [col][row] takes old [7 - row][col]. Layer 1 advances by
                    // 3 modulo spriteTable[251]; with a modulus of 8, 6 becomes 1.
                    next[col][row][1] = (short)((board[7 - row][col][1] + 3) % spriteTable[251]);
                    next[col][row][0] = board[7 - row][col][0];
                    next[col][row][3] = (short)(boardX + row * cellH);
                    next[col][row][4] = (short)(boardY + col * cellSize);
                }
            }
        } else if (dir == 0) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    // Java's % keeps the sign of the left operand, so a negative result is
                    // wrapped: with a modulus of 8, frame 1 - 3 = -2 becomes 6.
                    short value = (short)((board[row][7 - col][1] - 3) % spriteTable[251]);
                    next[col][row][1] = (short)(value < 0 ? spriteTable[251] + value : value);
                    next[col][row][0] = board[row][7 - col][0];
                    next[col][row][3] = (short)(boardX + row * cellH);
                    next[col][row][4] = (short)(boardY + col * cellSize);
                }
            }
        }

        board = next;
        setBorders(board, -2, -1);
        return board;
    }


    /**
     * Updates {@code sidesToCheck} based on the current canvas state. If the
     * state is 11 it is set to 1. If the state is 13 it is set to 2.
     */
    public final void updateSidesToCheck() {
        if (canvas.state == 11) {
            this.sidesToCheck = 1;
            return;
        }
        if (canvas.state == 13) {
            this.sidesToCheck = 2;
        }
    }


    /**
     * Only fallSpeed changes; hurrySpeed itself is left as it was.
     */
    private void adjustSpeed(short s) {
        // A value equal to hurrySpeed leaves fallSpeed unchanged; any other s makes the fall one
        // pixel faster than s.
        if (s != hurrySpeed) {
            fallSpeed = (short)(s + 1);
        }
    }


    /** Returns the largest value not above {@code start} that divides {@code n}, or 1. */
    private static short findDivisor(short start, short n) {
        // Counts down from start until n divides evenly or 1 is reached. start 9 with n 21 tries 9
        // and 8, then stops at 7.
        short divisor;
        for (divisor = start; n % divisor != 0 && divisor != 1; divisor--) {
        }
        return divisor;
    }


    /**
     * Chooses the next drop position. When the current side's counter 7
     * equals {@code computerName}, a target column is picked at random within a
     * range selected by {@code rotation}.
     */
    public final void updateTarget() {
        // boardCenterX is the x of the board's horizontal centre.
        boardCenterX = (short)(boardX + boardWidth / 2);

        // While the side's counter 7 differs from computerName, the target is simply the centre and
        // moveDirection keeps its value.
        if (instance.counters[instance.currentSide][7] != computerName) {
            nextPos = boardCenterX;
            column = columnAt(boardCenterX);
            if (gameMode != 0) {
                openingMove = false;
            }
        } else {
            // The first call picks a column. After that openingMove is false, so later calls alternate
            // at random between the first column and the last.
            if (openingMove) {
                int slot;
                // Mode 0 sets rotation to -50, so it lands in the last branch with columns 2..5.
                if (rotation == 1) {
                    slot = randomRange(0, 2);
                } else if (rotation == 0) {
                    slot = randomRange(5, 7);
                } else {
                    slot = randomRange(2, 5);
                }
                // slot is a board column 0..7, turned into its x.
                nextPos = (short)(boardX + slot * cellSize);
                column = columnAt(nextPos);

                // The first computer move is played on the search board as soon as it is chosen;
                // settlePiece later lands it in the row of placedCell.
                placedCell = instance.playMove((short)2, column, boardCells, columnTops);
                openingMove = false;
            } else {
                // Later targets are the two ends of the track, so the hover sweeps while the
                // computer thread searches.
                if (randomRange(0, 1) == 0) {
                    nextPos = boardX;
                } else {
                    nextPos = (short)(boardRight - cellSize);
                }
            }

            if (boardCenterX < nextPos) {
                moveDirection = 1;
            } else if (boardCenterX > nextPos) {
                moveDirection = 0;
            } else {
                moveDirection = -1;
            }
        }

        currentPos = boardCenterX;
        // currentPos is always the centre, so index = (boardWidth / 2) / 3. A width of 168 gives
        // 28, and hoverTable needs more entries than that.
        int index = (currentPos - boardX) / 3;
        hoverY = (short)(0 + hoverTable[index]);
        pieceY = hoverY;
        // moveStep starts at 9 and frameStep at 1 before moveStep is fitted to the cell size
        // below.
        moveStep = 9;
        frameStep = 1;

        // moveStep becomes the largest divisor of cellSize not above 9. Cell size 21 gives 7,
        // and 16 gives 8.
        if (cellSize % moveStep != 0) {
            moveStep = findDivisor(moveStep, cellSize);
        }
        fallSpeed = 1;
        if (cellH % fallSpeed != 0) {
            fallSpeed = findDivisor(moveStep, cellSize);
        }

        // Gives 0..spriteTable[251] - 2.
        pieceFrame = (short)randomBelow(spriteTable[251] - 1);
    }


    /**
     * Sets {@code movesToTurn} and {@code rotation} from the mode held in
     * {@code gameMode}: fixed values for modes 1 and 0, random ones for mode 2.
     * {@code movesPerTurn} then takes the value of {@code movesToTurn}.
     */
    public final void configureByMode() {
        if (gameMode == 1) {
            movesToTurn = 4;
            rotation = 1;
        } else if (gameMode == 0) {
            movesToTurn = -100;
            rotation = -50;
        } else if (gameMode == 2) {
            // randomBelow(100) % 2 gives 0 or 1, the two turn directions.
            rotation = (byte)(randomBelow(100) % 2);
            // Yields 2, 4, 6 or 8. Any gameMode other than 0, 1 or 2 leaves both values unchanged.
            movesToTurn = (byte)(randomRange(1, 4) << 1);
        }
        movesPerTurn = movesToTurn;
    }


    private static DataInputStream openResource(String path) {
        // Returns a stream on the class resource, or throws NullPointerException when it is
        // missing. Callers catch Exception and fall back to defaults.
        DataInputStream stream = null;
        try {
            InputStream resource;
            if ((resource = instance.getClass().getResourceAsStream(path)) != null) {
                stream = new DataInputStream(resource);
            }
        } catch (Exception e) {
        }
        if (stream == null) {
            throw new NullPointerException();
        }
        return stream;
    }


    /**
     * Breaks text into lines that fit within the given width using the given font.
     * The text is split on line break ('\n') and space (' ') characters; words that
     * are too long are split after separators ('-', ':', '/', '.'), then after
     * punctuation (',', '?', ';', '!'), or else where the width runs out.
     *
     * @param text     the text to break into lines
     * @param font     the font used for width calculation
     * @param maxWidth the maximum line width
     * @return the lines
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {

        text.length();
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String piece = null;
        String output = "";

        // Each pass takes the next piece of text, up to and including its first '\n' or ' ', or
        // the whole rest when neither occurs.
        while (text.length() > 0) {
            int length1 = text.length();

            for (int breakIdx = 0; breakIdx < lineBreaks.length; breakIdx++) {
                int indexOf;
                if ((indexOf = text.indexOf(lineBreaks[breakIdx])) < length1 && indexOf != -1) {
                    length1 = indexOf;
                }
            }

            if (length1 == text.length()) {
                piece = text.substring(0, length1);
                text = "";
            } else {
                piece = text.substring(0, length1 + 1);
                text = text.substring(length1 + 1, text.length());
            }

            // Width of the piece without its trailing separator. spaceWidth adds one space when
            // the piece ended in one.
            int stringWidth = font.stringWidth(piece.trim());
            int spaceWidth = 0;

            if (piece.trim().length() != piece.length()) {
                spaceWidth = font.charWidth(' ');
            }

            // The piece fits on the current line, and the line has not been closed by a '\n', so
            // it is appended. A piece ending in '\n' closes the line into output.
            if (lineWidth + stringWidth < maxWidth && line.indexOf(10) == -1) {
                line = new StringBuffer().append(line).append(piece).toString();
                lineWidth += stringWidth + spaceWidth;

                if (piece.indexOf(10) == piece.length() - 1) {
                    output = new StringBuffer().append(output).append(line).toString();
                    line = "";
                    lineCount++;
                    lineWidth = 0;
                }
            } else {
                int splitAt = 0;
                // A piece wider than a whole line is cut into parts. The cut goes after a date
                // separator, else after punctuation, else at the last character that fits.
                if (stringWidth > maxWidth) {
                    while (piece.length() - 1 > 0) {
                        int lineWidthBefore = lineWidth;
                        int foundBreak = 0;
                        int charIdx = 0;

                        while (lineWidth + font.charWidth(piece.charAt(charIdx)) < maxWidth && charIdx < piece.length()) {
                            lineWidth += font.charWidth(piece.charAt(charIdx));
                            for (int sepIdx = 0; sepIdx < dateSeparators.length; sepIdx++) {
                                if (dateSeparators[sepIdx] == piece.charAt(charIdx)) {
                                    // splitAt is one past the index of the character after the
                                    // separator. substring(0, splitAt - 1) then keeps the
                                    // separator on this line: for "ab-cdef", the cut after '-' at
                                    // index 2 gives splitAt 4 and the part "ab-".
                                    splitAt = charIdx + 2;
                                    foundBreak = 1;
                                }
                            }
                            charIdx++;
                        }

                        if (foundBreak == 0) {
                            charIdx = lineWidthBefore;
                            for (int sepIdx = splitAt; charIdx + font.charWidth(piece.charAt(sepIdx)) < maxWidth && sepIdx < piece.length(); sepIdx++) {
                                charIdx += font.charWidth(piece.charAt(sepIdx));
                                for (int punctIdx = 0; punctIdx < punctSeps.length; punctIdx++) {
                                    if (punctSeps[punctIdx] == piece.charAt(sepIdx)) {
                                        splitAt = sepIdx + 2;
                                        foundBreak = 1;
                                    }
                                }
                            }
                        }

                        if (foundBreak == 0) {
                            for (int width = lineWidthBefore; width + font.charWidth(piece.charAt(splitAt)) < maxWidth && splitAt < piece.length(); width += font.charWidth(piece.charAt(splitAt)), splitAt++) {
                            }
                        }

                        if (splitAt > 1) {
                            line = new StringBuffer().append(line).append(piece.substring(0, splitAt - 1)).toString();
                            piece = piece.substring(splitAt - 1, piece.length());
                            stringWidth = font.stringWidth(piece.trim());
                            spaceWidth = 0;
                            if (piece.trim().length() != piece.length()) {
                                spaceWidth = font.charWidth(' ');
                            }
                        }

                        // The rest now fits, so it becomes the new current line and the cutting
                        // stops. Otherwise the line is emitted and the loop cuts the rest again.
                        if (stringWidth < maxWidth) {
                            if (line.indexOf(10) == 0) {
                                lineCount++;
                            }
                            output = new StringBuffer().append(output).append(line).toString();
                            if (line.indexOf(10) == -1 || line.indexOf(10) == 0) {
                                output = new StringBuffer().append(output).append('\n').toString();
                            }
                            line = piece;
                            lineWidth = stringWidth + spaceWidth;
                            lineCount++;
                            break;
                        }

                        if (line.indexOf(10) == 0) {
                            lineCount++;
                        }
                        output = new StringBuffer().append(output).append(line).toString();
                        if (line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
                            output = new StringBuffer().append(output).append('\n').toString();
                        }
                        line = "";
                        lineCount++;
                        lineWidth = 0;
                        splitAt = 0;
                    }
                } else {
                    // The piece does not fit beside the current line: the line is emitted with a
                    // '\n' and the piece starts a new line.
                    if (line.length() > 0) {
                        output = new StringBuffer().append(output).append(line).toString();
                        if (line.indexOf(10) == -1 && piece.indexOf(10) != 0) {
                            output = new StringBuffer().append(output).append('\n').toString();
                        }
                        if (piece.indexOf(10) != 0 || text.indexOf(10) == 0 && piece.indexOf(10) == 0 || line.indexOf(10) != -1) {
                            lineCount++;
                        }
                    }
                    line = piece;
                    lineWidth = stringWidth + spaceWidth;

                    if (piece.indexOf(10) == piece.length() - 1) {
                        output = new StringBuffer().append(output).append(line).toString();
                        line = "";
                        lineCount++;
                        lineWidth = 0;
                    }
                }
            }

            // The last piece flushes the current line into output.
            if (text.length() == 0 && piece.length() > 0) {
                output = new StringBuffer().append(output).append(line).toString();
            }
        }

        // output holds the lines separated by '\n'. It is split into lineCount + 1 slots, each
        // trimmed; slots with no text stay null.
        String[] parts = new String[lineCount + 1];
        int newlineAt = 0;
        int part;

        for (part = 0; newlineAt != -1 && lineCount + 1 != part; part++) {
            String chunk;
            if ((newlineAt = output.indexOf("\n")) == -1) {
                chunk = output.substring(0, output.length());
            } else {
                chunk = output.substring(0, newlineAt);
            }

            parts[part] = chunk.trim();

            if (newlineAt >= output.length() || newlineAt == -1) {
                output = "";
                break;
            }
            output = output.substring(newlineAt + 1, output.length());
        }

        // Any text left after the loop, when more than one line exists, fills the slot after the
        // last split.
        if (lineCount > 0 && output.length() > 0) {
            parts[part] = output;
        }

        return parts;
    }


    public static final int randomRange(int min, int max) {
        // Both ends are included, and reversed bounds are swapped. randomRange(30, 50) gives 30 +
        // r % 21, one of 21 values.
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        // Masking clears the sign bit, so the remainder is never negative.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }


    private static int randomBelow(int bound) {
        // Returns 0..bound-1, or 0 for a bound of 0 or less.
        if (bound <= 0) {
            return 0;
        }
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }


    private int[] readColors() {
        int[] table = null;
        DataInputStream stream = null;
        try {
            // Resource "c" holds an int count followed by that many ints; colorCount keeps the
            // count. A missing resource or negative count returns null. A short stream returns the
            // array with its unread tail still 0.
            stream = new DataInputStream(openResource("c"));
            colorCount = stream.readInt();
            table = new int[colorCount];
            for (int idx = 0; idx < colorCount; idx++) {
                table[idx] = stream.readInt();
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
        return table;
    }


    private static Font[] loadFonts() {
        // All four slots start as the default font, so a missing or short "f" resource still
        // leaves usable fonts.
        Font[] fonts = new Font[4];
        for (int i = 0; i < 4; i++) {
            fonts[i] = Font.getDefaultFont();
        }
        DataInputStream stream = null;
        try {
            // The resource holds a short count, then a short bit mask per font. Bit 0 selects
            // monospace and bit 2 proportional, otherwise the system face; bit 4 selects small and
            // bit 5 large, otherwise medium; bits 6, 7 and 8 add bold, italic and underline. A
            // mask of 0x51 gives a small bold monospace font.
            short count = (stream = new DataInputStream(openResource("f"))).readShort();
            for (int fontIdx = 0; fontIdx < count; fontIdx++) {
                short bits = stream.readShort();
                int face = 0, size = 0, style = 0;
                if ((bits & 1) == 1) {
                    face = Font.FACE_MONOSPACE;
                } else if ((bits >> 2 & 1) == 1) {
                    face = Font.FACE_PROPORTIONAL;
                }
                if ((bits >> 4 & 1) == 1) {
                    size = Font.SIZE_SMALL;
                } else if ((bits >> 5 & 1) == 1) {
                    size = Font.SIZE_LARGE;
                }
                if ((bits >> 6 & 1) == 1) {
                    style = Font.STYLE_BOLD;
                }
                if ((bits >> 7 & 1) == 1) {
                    style |= Font.STYLE_ITALIC;
                }
                if ((bits >> 8 & 1) == 1) {
                    style |= Font.STYLE_UNDERLINED;
                }
                fonts[fontIdx] = Font.getFont(face, style, size);
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {}
        }
        return fonts;
    }


    private static boolean recordStoreExists(int storeIndex) {
        // Stores are named "RECSTR" followed by the index. Opening without creating tells whether
        // one exists.
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }


    private static byte[] readRecord(int storeIndex) {
        // recordStatus doubles as the status: 0 after a successful read of record 1 and -1
        // otherwise.
        recordStatus = -1;
        RecordStore store = null;
        byte[] record;
        try {
            record = (store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), false)).getRecord(1);
            recordStatus = 0;
        } catch (Exception e) {
            record = null;
            recordStatus = -1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return record;
    }


    private static int writeRecord(int storeIndex, byte[] data) {
        recordStatus = 0;
        RecordStore store = null;
        int result = 0;
        try {
            // An empty store first gets a one-byte record made from the first byte of data, so
            // that record 1 exists for setRecord. result 1 remembers that this call added it.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), true)).getNumRecords() <= 0) {
                store.addRecord(data, 0, 1);
                result = 1;
            }
            // Writing requires twice the data length free; otherwise the status is -2 and nothing
            // is written.
            if (store.getSizeAvailable() < data.length << 1) {
                recordStatus = -2;
            } else {
                store.setRecord(1, data, 0, data.length);
                result = 0;
            }
        } catch (RecordStoreNotFoundException e) {
            recordStatus = -2;
        } catch (Exception e) {
            recordStatus = -1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                // a store created by this call but not written is removed again
                if (result != 0) {
                    if (recordStoreExists(storeIndex)) {
                        try {
                            RecordStore staleStore;
                            if ((staleStore = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), false)).getNumRecords() == 1) {
                                staleStore.deleteRecord(1);
                            }
                            staleStore.closeRecordStore();
                            RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString());
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return recordStatus;
    }


    /**
     * Loads locale information from the "/ldf" resource. Sets {@code langMode},
     * {@code defaultLang} and optional language overrides. If the resource is
     * missing, or reading or closing it fails, it returns {@code -1}. Otherwise
     * it reads the data and closes the stream, returning {@code 0}.
     *
     * @return {@code 0} if the locale was loaded successfully, {@code -1} on error
     */
    public static int loadLocale() {
        InputStream resource;
        try {
            resource = instance.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (resource == null) {
            return -1;
        }

        try {
            // Layout: one byte skipped, the mode byte, then a length byte and the default language
            // name. Mode 3 follows with a count byte and pairs of length-prefixed key and value.
            // Lengths are read as signed bytes, so a length above 127 makes the array size
            // negative and the method returns -1.
            resource.read();
            langMode = (byte) resource.read();
            byte[] nameBytes = new byte[(byte) resource.read()];
            resource.read(nameBytes);

            // A default language of "DE" or "de" sets GameCanvas.germanLocale.
            if ((defaultLang = new String(nameBytes)).equals("DE") || defaultLang.equals("de")) {
                GameCanvas.germanLocale = true;
            }

            if (langMode == 3) {
                byte count;
                langOverrides = new String[count = (byte) resource.read()][2];
                for (int entry = 0; entry < count; entry++) {
                    byte[] keyBytes = new byte[(byte) resource.read()];
                    resource.read(keyBytes);
                    langOverrides[entry][0] = new String(keyBytes);
                    byte[] valueBytes = new byte[(byte) resource.read()];
                    resource.read(valueBytes);
                    langOverrides[entry][1] = new String(valueBytes);
                }
            }
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                resource.close();
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }



    public static int selectLanguage(String locale) {
        int curMode = 0;

        // Mode 0 returns -1 without loading. In mode 3, currentLang changes only when some
        // override key equals the locale, and otherwise keeps its earlier value.
        switch (langMode) {
            case MODE_NONE: {
                curMode = -1;
                break;
            }
            case 1: {
                currentLang = defaultLang;
                curMode = 0;
                break;
            }
            case MODE_EXTERNAL: {
                currentLang = locale;
                curMode = 0;
                break;
            }
            case 3: {
                for (int i = 0; i < langOverrides.length; i++) {
                    if (langOverrides[i][0].compareTo(locale) == 0) {
                        currentLang = langOverrides[i][1];
                        curMode = 0;
                        break;
                    }
                }
                break;
            }

        }


        if (curMode == -1) {
            return curMode;
        }

        curMode = 0;


        // Level 1 bundles load now, and other bundles only when bundleLoaded marks them. A bundle
        // that is already loaded but has neither is dropped, and a level 4 bundle reloads later
        // through getString. Loading stops at the first failure, returning -1.
        for (int i = 0; i < screenNames.length; i++) {
            if (bundleStrings[i] == null) {
                if (bundleLevels[i] == 1
                        || (bundleLevels[i] != 0 && bundleLoaded[i])) {
                    if (loadLanguageFile(i) == -1) {
                        curMode = -1;
                        return curMode;
                    }
                }
            } else if (bundleLevels[i] != 1 && !bundleLoaded[i]) {
                bundleStrings[i] = null;
            }
        }

        return curMode;
    }


    private static int loadLanguageFile(int i) {
        InputStream inputStream = null;
        byte[] data = null;
        int curMode = 0;

        try {

            // The file path is "/" + language + "." + bundle name + ".lng". Language "EN" and
            // bundle 1 give "/EN.GAME.lng".
            if( currentLang == null) {
                currentLang = defaultLang;
            }

            StringBuffer sb = new StringBuffer();
            sb.append("/");
            sb.append( currentLang );
            sb.append(".");
            sb.append(screenNames[i]);
            sb.append(".");
            sb.append("lng");
            inputStream = instance.getClass().getResourceAsStream(sb.toString());

            if (inputStream == null) {
                curMode = -1;
                return curMode;
            }

            // little-endian file size, counting these two header bytes
            byte[] sizeBytes = new byte[2];
            new DataInputStream(inputStream).readFully(sizeBytes);
            // Two little-endian bytes: 0x34 then 0x12 give 0x1234.
            int size = (0xFF & sizeBytes[1]) << 8 | (0xFF & sizeBytes[0]);

            if ((size -= sizeBytes.length) < 0) {
                curMode = -1;
                return curMode;
            }

            data = new byte[size];

            // read may return fewer bytes than asked, so it is called until the body is in. A
            // stream that ends early stores an empty array. Later lookups for this screen then
            // return empty strings, and selectLanguage does not reload it.
            int got = 0;
            int n;
            while (got < size && (n = inputStream.read(data, got, size - got)) > 0) {
                got += n;
            }
            if (got != size) {
                bundleStrings[i] = new String[0];
                curMode = -1;
                return curMode;
            }


            // Body byte 0 is the text encoding that readString reads, and bytes 1 and 2 hold the
            // little-endian string count.
            int stringCount = (0xFF & data[2]) << 8 | (0xFF & data[1]);
            langData = data;

            bundleStrings[i] = new String[stringCount];
            for (int j = 0; j < stringCount; j++) {
                bundleStrings[i][j] = readString(j);
            }
        } catch (Exception exception) {
            // A parse error returns 0 and leaves bundleStrings[i] either null or partly filled.
            // getString returns "" for any entry that is missing.
            curMode = 0;
        } finally {
            try {
                inputStream.close();
            } catch (Exception exception) {}
            // langData is cleared on every path, so readString must only run inside this method.
            langData = null;
        }
        return curMode;
    }



    private static String readString(int index) {
        String str = "";
        if (langMode == MODE_NONE) {
            return "null_3";
        }
        // For string j the index becomes (j + 1) * 2. Its start offset is read from body bytes 2j
        // + 3 and 2j + 4, and its end from 2j + 5 and 2j + 6, which are also the next string's
        // start. Both are offsets into the body.
        index++;
        // each entry holds a start offset followed by the next entry's offset as its end
        int idx = index << 1;
        if (idx >= 0 && idx < langData.length) {
            int endOffset = (0xFF & langData[idx + 4]) << 8 | (0xFF & langData[idx + 3]);
            int startOffset = (0xFF & langData[idx + 2]) << 8 | (0xFF & langData[idx + 1]);

            if (startOffset >= langData.length) {
                return str;
            }

            byte[] strData = new byte[endOffset - startOffset];
            System.arraycopy(langData, startOffset, strData, 0, strData.length);

            // Encoding byte 0 is one byte per character, 1 is UTF-16 little-endian, and 2 is
            // modified UTF-8. Encodings 1 and 2 turn '\r' into '\n'.
            switch (langData[0]) {
                case 0: {
                    for (int i = 0; i < strData.length; i++) {
                        str = str + (char)(strData[i] & 0xFF);
                    }
                    break;
                }
                case 1: {

                    StringBuffer sb = new StringBuffer(strData.length / 2);
                    for (int i = 0; i < strData.length - 1; i += 2) {
                        sb.append((char)((0xFF & strData[i + 1]) << 8 | (0xFF & strData[i])));
                    }
                    str = sb.toString().replace('\r', '\n');
                    break;
                }
                case 2: {

                    // prefix the length so the bytes can be read as modified UTF-8
                    byte[] newData = new byte[strData.length + 2];

                    newData[0] = (byte)(strData.length >>> 8);
                    newData[1] = (byte)strData.length;
                    System.arraycopy(strData, 0, newData, 2, strData.length);
                    try {
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(newData));
                        str = stream.readUTF().replace('\r', '\n');
                    } catch (Exception exception) {}
                    break;
                }

            }

            return str;
        }
        return "";
    }



    public static String getString(int which) {
        String str = "";
        // A string id packs the bundle in bits 16..23 and the index in the low 16 bits. 65642 is
        // bundle 1, index 106, and ids below 65536, such as 47, are bundle 0.
        int index = which & 0xFFFF;
        int screen = which >> 16 & 0xFF;
        if (bundleStrings == null || screen < 0 || screen >= bundleStrings.length) {
            return str;
        }
        // Only level 4 bundles load here. The recursive call runs only after a load filled the
        // bundle, so it does not repeat.
        if (bundleStrings[screen] == null) {
            if (bundleLevels[screen] == MODE_DISPOSE) {
                loadLanguageFile(screen);

                if (bundleStrings[screen] != null) {
                    str = getString(which);
                }

            }
            return str;
        }

        if (index < 0 || index >= bundleStrings[screen].length || bundleStrings[screen][index] == null) {
            return str;
        }
        // The stored String object itself is returned, so two calls with the same id give the same
        // reference. drawMenuItem compares labels with == on that basis.
        return bundleStrings[screen][index];
    }



    private static void loadPlayer(int index) {
        // A failed load clears every row using the same resource and retries. The retry budget is
        // the static loadRetries, which nothing here resets, so at most two retries happen over the
        // whole run.
        while (index >= 0) {
            int id = soundTable[index][0];
            int resId = soundTable[index][1];
            int extIndex = soundTable[index][2];

            boolean needsReload = true;
            // A row already mapped to a resource needs no load.
            if (playerMap[index][1] != -1) {
                needsReload = false;
            }
            if (needsReload) {
                // reuse a slot that already holds the same resource
                for (int i = 0; i < soundCount; i++) {
                    if (playerMap[i][1] == resId) {
                        needsReload = false;
                        playerMap[index][0] = id;
                        playerMap[index][1] = playerMap[i][1];
                        playerMap[index][2] = i;
                        break;
                    }
                }
            }

            if (needsReload) {

                InputStream raw = null;
                String resPath = "";

                // The path is the resource number, zero-padded to two digits, plus the row's
                // extension. Resource 7 with extension 0 gives "/07.mid", and 20 with extension 1
                // gives "/20.amr".
                if (resId < 10) {
                    resPath = "0";
                }
                StringBuffer sb = new StringBuffer();
                sb.append("/");
                sb.append( resPath );
                sb.append( resId );
                sb.append( fileExtensions[extIndex] );
                resPath = sb.toString();
                String mimeType = mediaTypes[extIndex];
                try {
                    raw = instance.getClass().getResourceAsStream(resPath);
                } catch (Exception exception) {}

                try {
                    raw.available();
                    // Each step is wrapped on its own, so a failed step does not stop the ones
                    // after it. Success is judged only by the Player found in the mapped slot
                    // below.
                    soundPlayers[index] = Manager.createPlayer(raw, mimeType);
                }
                catch (Exception exception) {}

                Player player = (Player)soundPlayers[index];
                try {
                    player.realize();
                }
                catch (Exception exception) {}
                try {
                    player.prefetch();
                }
                catch (Exception exception) {}

                try {
                    player.addPlayerListener(instance);
                }
                catch (Exception exception) {}
                soundPlayers[index] = player;

                // A loaded row points at its own slot and records its id and resource number.
                playerMap[index][0] = id;
                playerMap[index][2] = index;
                playerMap[index][1] = resId;

                try {
                    raw.close();
                }
                catch (Exception exception) {}
            }
            // The load counts as done when the mapped slot holds a Player, whether it came from
            // this row or from one sharing the resource.
            if (soundPlayers[playerMap[index][2]] != null) {
                break;
            }
            for (int i = 0; i < soundCount; i++) {
                if (playerMap[i][1] == playerMap[index][1]) {
                    playerMap[i][2] = -1;
                    playerMap[i][1] = -1;
                    playerMap[i][0] = -1;
                }
            }
            if(++loadRetries <= 2) {
                continue;
            }
            break;
        }
    }



    private static void playSound(int wantId) {
        Player player = null;
        // maxPrio becomes the highest priority among playing rows. It stays at MIN_VALUE when
        // nothing plays, so any sound may start.
        int maxPrio = Integer.MIN_VALUE;
        int wantRow = findSoundRow(wantId);
        if (wantRow >= 0) {

            for (int i = 0; i < soundCount; i++) {
                if (soundStates[i] == 0) {
                    int curPrio = soundTable[i][3];
                    if (maxPrio < curPrio) {
                        maxPrio = curPrio;
                    }
                }
            }

            boolean priorityAllow = false;
            if (wantRow >= 0) {
                // In game, a sound of equal priority may start; otherwise it needs a strictly
                // higher one.
                int wantedPrio = soundTable[wantRow][3];
                if (inGame) {
                    priorityAllow = (wantedPrio >= maxPrio);
                } else {
                    priorityAllow = (wantedPrio > maxPrio);
                }
            }
            if (priorityAllow) {
                int firstIdx;
                if ((firstIdx = findSoundRow(wantId)) >= 0) {
                    int minPrio = soundTable[firstIdx][3];

                    int[] flags = soundTable[firstIdx];
                    boolean wantLoops = (flags[4] >> 3 & 0x1) == 1;

                    // stop the sounds of lower priority before starting this one
                    for (int i = 0; i < soundCount; i++) {
                        boolean allowStop = false;
                        if (inGame) {
                            allowStop = (soundTable[i][3] <= minPrio);
                        } else {
                            allowStop = (soundTable[i][3] < minPrio);
                        }
                        // Only rows that are playing or requested may be stopped, plus rows that
                        // have reached their end.
                        if (soundStates[i] == 0 || soundStates[i] == 4) {
                            allowStop = allowStop;
                        } else {
                            allowStop = false;
                        }
                        if (soundStates[i] == 2) {
                            allowStop = true;
                        }


                        if (allowStop) {

                            int otherId = playerMap[i][0];

                            flags = soundTable[i];
                            boolean entryLoops = (flags[4] >> 3 & 0x1) == 1;

                            boolean sameLoopOnly = (flags[4] >> 4 & 0x1) == 1;



                            boolean shouldStop = false;
                            if (sameLoopOnly) {
                                if (entryLoops && wantLoops) {
                                    shouldStop = true;
                                } else if (!entryLoops && !wantLoops) {
                                    shouldStop = true;
                                }
                            } else {
                                shouldStop = true;
                            }

                            if (shouldStop) {
                                int otherRow;
                                if ((otherRow = findSoundRow(otherId)) >= 0) {
                                    // While queueSounds, any qualifying row stops every sound.
                                    // Otherwise only that row is marked stopped.
                                    if (queueSounds) {
                                        stopAllSounds();

                                    } else {

                                        soundStates[otherRow] = 1;
                                        cancelSound(otherId);
                                    }
                                }
                            }
                        }
                    }
                }
                // Slot holding the Player for this row, which may belong to another row with the
                // same resource; -1 makes the loop load it.
                int playerSlot = playerMap[wantRow][2];



                boolean playing = false;
                // Up to three tries. A player that is neither realized nor prefetched makes all
                // sounds stop before the next try; when sfxEnabled is false it must be prefetched.
                // A Player is tried again while it is neither REALIZED nor PREFETCHED.
                while (!playing && attemptCount < 3) {
                    if (playerSlot < 0) {
                        loadPlayer(wantRow);
                        playerSlot = playerMap[wantRow][2];
                    }

                    if (playerSlot >= 0 &&
                            soundPlayers[playerSlot] != null) {
                        player = (Player)soundPlayers[playerSlot];
                        if (sfxEnabled) {
                            playing = (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED);
                        } else {

                            playing = (player.getState() == Player.PREFETCHED);
                        }
                        if (!playing) {





                            stopAllSounds();
                            // stopAllSounds may close this player and free its slot, so the next
                            // try reloads it.
                            playerSlot = playerMap[wantRow][2];
                        }
                    }
                    attemptCount++;
                }
                attemptCount = 0;

                if (playing) {
                    int state;
                    try {
                        if ((state = player.getState()) != Player.PREFETCHED && state != Player.CLOSED) {
                            // A player that is not yet PREFETCHED is prefetched before starting.
                            // If that fails, the call gives up without starting.
                            player.prefetch();
                        }
                    }
                    catch (Exception exception) {

                        return;
                    }

                    try {
                        if (rewindOnPlay) {
                            player.setMediaTime(0L);
                        }
                    }
                    catch (Exception exception) {}

                    try {
                        // Each start plays once. Repeating and moving on to other sounds happen in
                        // playerUpdate at END_OF_MEDIA.
                        player.setLoopCount(1);
                        player.start();
                        // The state becomes playing only if start returned normally.
                        soundStates[wantRow] = 0;
                    }
                    catch (Exception exception) {}


                    try {
                        VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");

                        // Rows with flag bit 5 use effectVolume and the others musicVolume. 255 *
                        // 125 / 125 gives the full level of 255.
                        boolean isSfxPreset = (soundTable[wantRow][4] >> 5 & 0x1) == 1;
                        if (!isSfxPreset) {
                            vc.setLevel(0 + 255 * musicVolume / 125);
                        } else {
                            vc.setLevel(0 + 255 * effectVolume / 125);
                        }
                    }
                    catch (Exception exception) {}







                    return;
                }
            }
        }
    }



    /**
     * Rewinds the sound and marks the row stopped. Rows without flag bit 1 also release their
     * Player and reset playerMap and soundStates to -1.
     */
    public static void stopSound(int id) {
        Player player = null;
        if (id >= 0) {
            int index = findSoundRow(id);
            // Slot of the Player for this row, which may be another row's slot when the resource
            // is shared.
            int slot = playerMap[index][2];

            if (slot >= 0) {
                player = (Player)soundPlayers[slot];

                try {
                    if (player.getState() != Player.CLOSED) {
                        player.stop();

                        player.setMediaTime(0L);
                    }
                }
                catch (Exception exception) {}

                soundStates[index] = 1;

                // With sfxEnabled, the player is deallocated right after stopping and drops back
                // to REALIZED. The check below then closes it for rows without bit 1.
                if (sfxEnabled) {
                    try {
                        if (player.getState() != Player.CLOSED) {
                            player.deallocate();
                        }
                    }
                    catch (Exception exception) {}
                }

                int[] soundRow = soundTable[index];
                boolean releasePlayer = ((soundRow[4] >> 1 & 0x1) != 1);

                if (releasePlayer) {
                    try {
                        if (player.getState() == Player.PREFETCHED) {
                            player.deallocate();
                        }
                        if (player.getState() == Player.REALIZED || player
                                .getState() == Player.UNREALIZED) {
                            player.close();
                        }
                    }
                    catch (Exception exception) {}

                    soundPlayers[index] = null;
                    playerMap[index][0] = -1;
                    playerMap[index][1] = -1;
                    playerMap[index][2] = -1;
                    soundStates[index] = -1;
                }
            }
        }
    }


    /**
     * Ignored while soundsPaused, so stops done by pauseSounds do not chain to other sounds. The event
     * belongs to the playing row whose slot holds this Player.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (!soundsPaused) {
            int foundSlot = -1;
            // The Player's slot is found first; then the playing row mapped to that slot. The
            // event concerns that row's id.
            for (int i = 0; i < soundCount; i++) {
                if (player == soundPlayers[i]) {
                    foundSlot = i;
                    break;
                }
            }
            int id = -1;
            int index = -1;
            for (int i = 0; i < soundCount; i++) {
                if (foundSlot == playerMap[i][2]) {
                    if (soundStates[i] == 0) {
                        id = playerMap[i][0];
                        index = findSoundRow(id);
                        break;
                    }
                }
            }
            if (index >= 0) {
                // Compared by identity with the PlayerListener constants, which are interned
                // literals.
                if (event == STOPPED) {
                    cancelSound(id);
                } else if (event == END_OF_MEDIA) {
                    cancelSound(id);
                    soundStates[index] = 2;

                    if (index >= 0) {
                        int[] soundRow = soundTable[index];
                        boolean loops = (soundRow[4] >> 3 & 0x1) == 1;

                        boolean justFinished = (soundStates[index] == 2);
                        // A row with column 6 above 0 plays that id next. Otherwise a looping row
                        // (bit 3) plays again, or moves to another member of its group.
                        if (soundTable[index][6] > 0) {

                            soundStates[index] = 2;
                            playSoundGroup(soundTable[index][6]);
                        } else {
                            if (loops && justFinished) {


                                int target = id;


                                // pick another sound of the same group to follow this one
                                if (soundTable[index][5] >= 0) {
                                    int group = soundTable[index][5];


                                    Vector list = new Vector(1, 1);

                                    for (int j = 0; j < soundCount; j++) {
                                        if (soundTable[index][5] >= 0) {
                                            int itemGroup = soundTable[j][5];
                                            if (itemGroup == group) {
                                                if (id != soundTable[j][0]) {
                                                    list.addElement(new Integer(soundTable[j][0]));
                                                }
                                            }
                                        }
                                    }
                                    int size;
                                    // The list leaves out id, so one pick already differs.
                                    // With fewer than two other members the same sound repeats.
                                    if ((size = list.size()) > 1) {
                                        while (target == id) {
                                            target = ((Integer)list.elementAt(randomBelow(size))).intValue();

                                        }
                                    }
                                }
                                if (target < 0) {
                                    target = soundTable[index][0];
                                }


                                soundStates[index] = 2;
                                playSoundGroup(target);

                            }
                        }
                    }
                }
            }
        }
    }



    public static void initSounds() {
        int packagedCount = 0;



        // Columns: id, resource number, index into fileExtensions and mediaTypes, priority (higher
        // wins), flag bits, group (-1 for none), id to play on end (used when > 0), and a last
        // value these methods do not read. Flag bits: 0 preloads at start, 1 keeps the Player
        // after a stop, 2 streams through QueueDrainer, 3 continues with the group on end, 4 only
        // stops sounds with the same bit 3, and 5 uses effectVolume. Flags 8 set only
        // bit 3, and 32 only bit 5.
        int[][] allRecords = {
                {0, 0, 0, 8, 8, 1, -1, 29663},
                {1, 1, 0, 8, 8, 1, -1, 66054},
                {2, 2, 0, 11, 32, 2, -1, 4177},
                {3, 3, 0, 11, 32, 2, -1, 4458},
                {4, 4, 0, 11, 32, 2, -1, 4296},
                {5, 5, 0, 11, 32, 2, -1, 5657},
                {6, 10, 1, 7, 0, -1, -1, 1027},
                {7, 11, 1, 4, 0, -1, -1, 203},
                {8, 13, 1, 5, 0, -1, -1, 187},
                {9, 14, 1, 10, 0, -1, -1, 963},
                {10, 20, 1, 9, 0, -1, -1, 2440},
                {11, 21, 1, 9, 0, -1, -1, 1295},
                {12, 22, 1, 9, 0, -1, -1, 728},
                {13, 23, 1, 9, 0, -1, -1, 1161},
                {14, 24, 1, 2, 0, -1, -1, 1161},
                {15, 25, 1, 6, 0, -1, -1, 1470},
                {16, 26, 1, 1, 0, -1, -1, 1438},
                {17, 27, 1, 3, 0, -1, -1, 821}
            };


        // Only rows whose resource file exists are kept, so soundTable row numbers can differ from
        // sound ids; lookups go through findSoundRow.
        int[] exists = new int[allRecords.length];
        InputStream is = null;



        // keep only the records whose resource is packaged
        for (int i = 0; i < allRecords.length; i++) {
            String resPath = null;
            // Paths are formed as in loadPlayer: "/0" plus the number below 10, "/" plus the
            // number from 10 up, then the extension.
            if (allRecords[i][1] < 10) {
                StringBuffer sb = new StringBuffer();
                sb.append("/0");
                sb.append( allRecords[i][1]  );
                sb.append( fileExtensions[allRecords[i][2]] );
                resPath = sb.toString();
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("/");
                sb.append( allRecords[i][1] );
                sb.append( fileExtensions[allRecords[i][2]] );
                resPath = sb.toString();
            }
            if ((is = resPath.getClass().getResourceAsStream(resPath)) == null) {
                exists[i] = 0;
            } else {
                exists[i] = 1;
                packagedCount++;
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }

        soundTable = new int[packagedCount][8];
        int idx = 0;

        for (int i = 0; i < allRecords.length; i++) {
            if (exists[i] == 1) {
                System.arraycopy(allRecords[i], 0, soundTable[idx], 0, allRecords[i].length);
                idx++;
            }
        }


        soundCount = soundTable.length;


        // The arrays are sized only on the first call. Later calls reset the existing ones, so
        // soundCount must not exceed their length.
        if (soundPlayers == null) {
            soundPlayers = new Object[soundCount];
            playerMap = new int[soundCount][4];
            soundStates = new byte[soundCount];
            pausedSounds = new int[soundCount];
            playerTimes = new long[soundCount];
        }

        int i;
        for (i = 0; i < soundCount; i++) {
            playerMap[i][0] = -1;
            playerMap[i][1] = -1;
            playerMap[i][2] = -1;
            soundStates[i] = -1;
            pausedSounds[i] = -1;
            playerTimes[i] = -1L;

            soundPlayers[i] = null;
        }
        System.gc();

        boolean anyStreamed = false;

        // With the flags in the table, no row has bit 0 or bit 2. Nothing is preloaded here and
        // the drainer is not started, so players load on their first play.
        for (i = 0; i < soundCount; i++) {
            int[] soundRow = soundTable[i];
            boolean streamed = ((soundRow[4] >> 2 & 0x1) == 1);
            boolean preload = ((soundRow[4] >> 0 & 0x1) == 1);
            boolean loadAllowed = (preload && soundPlayers[i] == null);
            if (loadAllowed) {
                loadPlayer(i);
            }
            if (streamed) {
                anyStreamed = true;
            }
        }
        if (anyStreamed && soundDrainer == null) {
            soundDrainer = new QueueDrainer();
            soundDrainer.start();
        }


        soundsReady = true;
    }


    /**
     * Rows in a group (column 5 >= 0) play a random member, which may be the requested id itself.
     * Streamed rows go to QueueDrainer and the others to queueSound. A row that is not already
     * playing is marked requested (4).
     */
    public static void playSoundGroup(int id) {
        int index;
        // The id is used both to find the row and as the sound to play; ids not in the table are
        // ignored.
        if (id >= 0 && (index = findSoundRow(id)) >= 0) {
            int[] soundRow = soundTable[index];
            boolean loops = ((soundRow[4] >> 3 & 0x1) == 1);
            // Flag 0 blocks every sound. Otherwise flag 5 lets every row through, flag 1 lets
            // looping rows through, and flag 2 lets the other rows through. Rows with bit 5 and
            // row index 0 pass the second test whatever flag is set.
            if ((loops && !isFlagSet(1) && !isFlagSet(5)) || ((soundRow[4] >> 3 & 0x1) != 1 && (soundRow[4] >> 5 & 0x1) != 1 && !isFlagSet(2) && index != 0 && !isFlagSet(5)) || isFlagSet(0)) {
                return;
            }
            boolean streamed = ((soundRow[4] >> 2 & 0x1) == 1);

            // A grouped row plays a random member of its group, which may be id itself. Group 1
            // (ids 0 and 1) gives either of the two.
            int target = id;
            if (soundTable[index][5] >= 0) {
                Vector<Integer> list = new Vector(1, 1);

                int group = soundTable[index][5];

                for (int i = 0; i < soundCount; i++) {
                    if (soundTable[index][5] >= 0) {
                        int itemGroup = soundTable[i][5];

                        if (itemGroup == group) {
                            list.addElement(new Integer(soundTable[i][0]));
                        }
                    }
                }



                int size;
                if ((size = list.size()) > 1) {
                    target = ((Integer)list.elementAt(randomBelow(size))).intValue();
                }
            }
            if (streamed) {
                if (!QueueDrainer.started) {
                    soundDrainer = new QueueDrainer();
                    soundDrainer.start();
                }
                QueueDrainer.enqueue(target);
            } else {
                queueSound(target);
            }

            // A row that is already playing keeps state 0; otherwise it is marked requested (4).
            if (soundStates[index] != 0) {
                soundStates[index] = 4;
            }
        }
    }



    public static void cancelSound(int id) {
        if (id >= 0) {
            int index = findSoundRow(id);
            // Streamed rows also lose any waiting entry in the drainer queue before the stop.
            int[] soundRow = soundTable[index];
            boolean streamed = ((soundRow[4] >> 2 & 0x1) == 1);

            if (streamed) {
                QueueDrainer.queue.removeElement(new Integer(id));
            }
            stopSound(id);
        }
    }





    public static void stopAllSounds() {
        // Every mapped id is cancelled. Unmapped rows hold -1, which cancelSound skips.
        for (int i = 0; i < soundCount; i++) {
            cancelSound(playerMap[i][0]);
        }
    }



    /**
     * While queueSounds, only one pending id is kept and the higher priority wins. In game a tie
     * replaces the pending sound; otherwise the earlier one stays. It plays in playPendingSound.
     * When not active, the sound plays at once.
     */
    public static void queueSound(int id) {
        if (!soundsPaused) {
            if (queueSounds) {
                boolean setToNew = true;
                if (pendingSound >= 0) {
                    int curRow = findSoundRow(pendingSound);
                    int nextRow = findSoundRow(id);
                    int curPrio = soundTable[curRow][3];
                    int nextPrio = soundTable[nextRow][3];
                    boolean takeover = false;
                    if (inGame) {
                        takeover = (nextPrio < curPrio);
                    } else {
                        takeover = (nextPrio <= curPrio);
                    }
                    if (takeover) {
                        setToNew = false;
                    }
                }
                if (setToNew) {
                    pendingSound = id;
                }
            } else {
                playSound(id);
            }
        }
    }



    public static void playPendingSound() {
        // Plays the one queued id and clears it, so a pending sound plays at most once.
        if (pendingSound >= 0) {
            playSound(pendingSound);
            pendingSound = -1;
        }
    }



    /**
     * pauseTime is taken only on the first call while not soundsPaused, so repeated pauses keep the
     * earliest time.
     */
    public static void pauseSounds() {
        if (!soundsPaused) {
            pauseTime = System.currentTimeMillis();
        }

        soundsPaused = true;

        for (int i = 0; i < soundCount; i++) {
            // Only playing or requested rows are stopped. Looping rows also remember their id so
            // resumeSounds can restart them.
            if (soundStates[i] == 0 || soundStates[i] == 4) {
                int soundId = playerMap[i][0];
                int[] soundRow = soundTable[i];
                if ((soundRow[4] >> 3 & 0x1) == 1) {
                    pausedSounds[i] = soundId;
                }
                stopSound(soundId);

                // Set after stopSound, which writes 1 or -1, so looping rows stay marked 3.
                // pausedSounds keeps their ids.
                if ((soundRow[4] >> 3 & 0x1) == 1) {
                    soundStates[i] = 3;
                }
            }
        }
    }


    public static void resumeSounds()
    {
        // soundsPaused is cleared before the sounds start. Every record with status 3 plays the sound
        // group stored in pausedSounds.
        soundsPaused = false;

        for(int i = 0; i < soundCount; i++)
        if(soundStates[i] == 3)
        {
            playSoundGroup(pausedSounds[i]);
        }
    }


    public static int findSoundRow(int id)
    {
        int result = -1;

        // playerMap column 0 is searched first and the first match wins. soundTable is tried only when
        // playerMap has no match, and the result is -1 when neither matches.
        for(int i = 0; i < soundCount; i++)
        if(playerMap[i][0] == id)
        {
            result = i;
            break;
        }

        if(result == -1)
        for(int i = 0; i < soundCount; i++)
        if(soundTable[i][0] == id)
        {
            return i;
        }

        return result;
    }


    public static int getSoundState(int id)
    {
        int index = findSoundRow(id);
        // Stays -1 when no row has this id.
        byte status = -1;

        if (index >= 0)
        {
            status = soundStates[index];
        }

        return status;
    }


    private static void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }


    public static int getLineHeight(int unused)
    {
        // The argument is ignored; every line uses the height of font 2.
        return GameCanvas.fonts[2].getHeight();
    }


    public static void loadImages()
    {
        // The progress bar continues from its value on entry; this loop moves it toward 100.
        int cacheIndex = GameCanvas.loadingScreen.progress;

        // Each image has 10 descriptor entries; entry 9 tells whether it is needed
        for (int i = 0; i < spriteImages.length; ++i)
        {
            if (spriteTable[i * 10 + 9] == 0)
            {
                spriteImages[i] = null;
            }
        }
        
        for (int i = 0; i < spriteImages.length; ++i)
        {
            if (spriteTable[i * 10 + 9] == 1)
            {
                if (spriteImages[i] == null)
                {
                    short assetId = spriteTable[i * 10 + 0];
                    if (assetId != -1)
                    {
                        try
                        {
                            String path;
                            // File names are three-digit, zero-padded numbers: id 7 loads
                            // "/007.png" and 42 loads "/042.png".
                            if (assetId < 10)
                            {
                                path = "00" + assetId + ".png";
                            }
                            else if (assetId < 100)
                            {
                                path = "0" + assetId + ".png";
                            }
                            else
                            {
                                path = assetId + ".png";
                            }
                            
                            Image img = Image.createImage("/" + path);
                            spriteImages[i] = img;
                            
                            if (img != null)
                            {
                                int layoutIdx = i * 10;
                                // Frame size is the sheet size divided by its columns and rows. A
                                // sheet 176 pixels wide with 11 columns gives frames 16 wide.
                                spriteTable[layoutIdx + 4] = (short)(img.getWidth() / spriteTable[layoutIdx + 1]);
                                spriteTable[layoutIdx + 5] = (short)(img.getHeight() / spriteTable[layoutIdx + 2]);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // Progress goes from cacheIndex to 100 in proportion to i. With cacheIndex 40, image
            // 28 of 56 gives 60 * 28 / 56 + 40 = 70.
            GameCanvas.loadingScreen.progress = (100 - cacheIndex) * i / spriteImages.length + cacheIndex;
            Thread.yield();
        }
    }


    public static void drawSprite(Graphics g, int x, int y, int spriteId, int frameIndex)
    {
        if (spriteId == -1)
        {
            return;
        }

        // The clip fields are set to the whole screen on every call, so only sprites entirely off
        // screen are skipped.
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;

        clipTop = 0;
        clipLeft = 0;
        clipRight = width;
        clipBottom = height;
        clipWidth = width;
        clipHeight = height;
        
        setClipRect(g, clipLeft, clipTop, clipWidth, clipHeight);
        
        Image texture;
        if ((texture = spriteImages[spriteId]) != null && frameIndex != -1)
        {
            // Each sprite owns ten spriteTable entries: 0 asset id, 1 and 2 sheet columns and
            // rows, 3 anchor flags, 4 and 5 frame width and height, 6 and 7 draw offset, 9 whether
            // it must be loaded. So spriteTable[144] and [145] elsewhere are sprite 14's frame
            // size, [84] and [85] sprite 8's, [244] and [245] sprite 24's.
            int base = spriteId * 10;
            short flags = spriteTable[base + 3];
            // Frame column in the low nibble, frame row in the next one
            int frameCol = frameIndex & 15;
            int frameRow = frameIndex >> 4 & 15;
            int adjustedX = spriteTable[base + 4];
            int adjustedY = spriteTable[base + 5];
            int textureOffsetX = adjustedX * frameCol;
            int textureOffsetY = adjustedY * frameRow;

            // Anchor bits: 1 centres x and 8 right-aligns it; 2 centres y and 32 bottom-aligns it.
            // A 20-pixel frame with bit 1 moves x left by 10.
            if (flags != 0)
            {
                if ((flags & 1) != 0)
                {
                    x -= adjustedX >> 1;
                }
                else if ((flags & 8) != 0)
                {
                    x -= adjustedX;
                }

                if ((flags & 2) != 0)
                {
                    y -= adjustedY >> 1;
                }
                else if ((flags & 32) != 0)
                {
                    y -= adjustedY;
                }
            }

            int drawX = x + spriteTable[base + 6];
            int drawY = y + spriteTable[base + 7];
            int spriteRight = drawX + adjustedX;
            int spriteBottom = drawY + adjustedY;

            if (drawX > clipRight || drawY > clipBottom || spriteRight < clipLeft || spriteBottom < clipTop)
            {
                return;
            }

            int sampleX = drawX;
            int sampleY = drawY;
            int sampleWidth = adjustedX;
            int sampleHeight = adjustedY;

            // The clip is shrunk to the visible part of the frame, so the rest of the sheet never
            // shows.
            if (drawX < clipLeft)
            {
                sampleWidth -= clipLeft - drawX;
                sampleX = clipLeft;
            }

            if (spriteRight > clipRight)
            {
                sampleWidth -= spriteRight - clipRight;
            }

            if (drawY < clipTop)
            {
                sampleHeight -= clipTop - drawY;
                sampleY = clipTop;
            }

            if (spriteBottom > clipBottom)
            {
                sampleHeight -= spriteBottom - clipBottom;
            }

            if (sampleWidth >= 0 && sampleHeight >= 0)
            {
                setClipRect(g, sampleX, sampleY, sampleWidth, sampleHeight);
                // The clip exposes one frame, and the sheet is shifted so that frame lands at
                // drawX, drawY. Frame 0x21 with 16x20 frames draws the sheet 16 pixels left and
                // 40 up.
                g.drawImage(texture, drawX - textureOffsetX, drawY - textureOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * state holds the animation id, the position in its animationTable row, the value from entry 0, and
     * the current frame. A row is [next, follow-up or -2, frames...], so frames start at index 2
     * and state[1] starts there.
     */
    public static void setFrameState(int[] state, int animId)
    {
        if (animId != -1)
        {
            short[] table = animationTable[animId];
            // The first frame is shown at once. state[2] keeps the sprite when the row names one,
            // and stays unchanged for -1.
            state[3] = table[2];
            short marker = table[1];
            short next = table[0];

            if (marker == -2)
            {
                // Pick one of the listed animations at random
                setFrameState(state, table[randomRange(2, table.length - 1)]);
            }
            else
            {
                if (next != -1)
                {
                    state[2] = next;
                }
                state[0] = animId;
                state[1] = 2;
            }
        }
        else
        {
            state[0] = animId;
        }
    }


    public static void advanceFrame(int[] state)
    {
        int animId;
        // Past the row's last frame, the row's follow-up animation starts; -1 stops. Animation 6
        // shows frames 1, 2, 1, 0 and stops, while animation 1 starts itself again and so loops.
        if ((animId = state[0]) != -1)
        {
            short[] table = animationTable[animId];
            int step = state[1];
            if (++step >= table.length)
            {
                setFrameState(state, table[1]);
            }
            else
            {
                state[3] = table[step];
                state[1] = step;
            }
        }
    }


    private static int drawCheckRow(Graphics g, String text, int y, boolean selected, int index)
    {
        Font font;
        // Returns the row step, font height + 4, whether or not anything is drawn. With g null it
        // only measures. A 14-pixel font gives a 16-pixel row, an 8-pixel marker and an 18-pixel
        // step.
        int itemHeight = (font = GameCanvas.fonts[3]).getHeight();
        int padY = 2;
        int rowHeight = itemHeight + padY;
        int rowExtra = 2;
        int rowStep = rowHeight + rowExtra;
        int markerHeight = rowHeight >> 1;
        int markerX = itemX + 5;
        int markerY = y + (rowHeight - markerHeight >> 1);
        int textX = markerX + markerHeight + 10;

        if (g != null && text != null)
        {
            // itemWidth is used as the clip and layout width here.
            g.setClip(itemX, panelY, itemWidth, panelHeight);

            // The selected row is drawn with no visibility test and always updates the scroll
            // through scrollIntoView.
            if (selected)
            {
                canvas.setItemLayout(1, textX, y, itemWidth - textX, rowHeight, 409);
                canvas.drawScrollingText(text, 1, font, g, GameCanvas.palette[15], GameCanvas.palette[16]);
                scrollIntoView(y, rowStep, selectedRow);
            }
            else
            {
                g.setClip(itemX, panelY, itemWidth, panelHeight);

                if (y > -rowStep && y <= GameCanvas.screenHeight)
                {
                    canvas.setItemLayout(0, textX, y, itemWidth - textX, rowHeight, 409);
                    canvas.drawScrollingText(text, 0, font, g, GameCanvas.palette[10], GameCanvas.palette[12]);
                }
            }

            if (y > -rowStep && y <= GameCanvas.screenHeight)
            {
                g.setClip(itemX, panelY, itemWidth, panelHeight);
                byte checkState = checkStates[index];

                if (markerHeight >= 4)
                {
                    g.setColor(GameCanvas.palette[0]);
                    g.fillRect(markerX, markerY, markerHeight, markerHeight);
                    g.setColor(GameCanvas.palette[3]);
                    g.drawRect(markerX, markerY, markerHeight - 1, markerHeight - 1);
                }
                else
                {
                    g.setColor(GameCanvas.palette[0]);
                    g.fillRect(markerX, markerY, markerHeight, markerHeight);
                }

                // Checked rows (state 1) get a filled square inset by 2 pixels inside the marker
                // box.
                if (checkState == 1)
                {
                    g.setColor(GameCanvas.palette[3]);

                    if (markerHeight >= 4)
                    {
                        markerX += 2;
                        markerHeight -= 4;
                        markerY = y + (rowHeight - markerHeight >> 1);
                    }

                    g.fillRect(markerX, markerY, markerHeight, markerHeight);
                }
            }
        }

        return rowStep;
    }


    private static int drawDescription(Graphics g, String title, int y)
    {
        Font font;
        // Returns the height of font 1 + 2 whether or not it draws. The label is chosen by entry 3
        // of the selected row: 1 gives 65642, 0 gives 65640 and 2 gives 65641.
        int height = (font = GameCanvas.fonts[1]).getHeight();
        int pad = 2;
        int rowHeight = height + pad;
        String label = null;

        if (g != null)
        {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            byte state;
            // screenItems holds four entries per item, and entry 3 selects the label. Other values
            // draw no label, but the row height is still returned.
            if ((state = (byte) screenItems[currentScreen][(selectedRow << 2) + 3]) == 1)
            {
                label = getString(65642);
            }
            else if (state == 0)
            {
                label = getString(65640);
            }
            else if (state == 2)
            {
                label = getString(65641);
            }

            if (label != null)
            {
                // The label spans the screen less the frame width of sprite 2 (spriteTable[24]) on
                // each side, one row below y.
                int scrollX = spriteTable[24];
                int w = GameCanvas.screenWidth - (spriteTable[24] << 1);
                canvas.setItemLayout(6, scrollX, y + rowHeight, w, GameCanvas.fonts[1].getHeight(), 156);
                canvas.drawScrollingText(label, 6, font, g, GameCanvas.palette[52], GameCanvas.palette[53]);
            }
        }

        return rowHeight;
    }


    private static int drawMenuItem(Graphics g, String label, int y, int index, boolean selected)
    {
        Font font = GameCanvas.fonts[3];
        // Left edge of three icons of width spriteTable[144] centred on the screen: 240 wide
        // with 20-pixel icons gives 90.
        int centerX = (GameCanvas.screenWidth - (spriteTable[144] + (spriteTable[144] << 1))) / 2;
        int colorIndex = 15;
        int itemHeight;
        if (currentScreen == 22 || currentScreen == 23)
        {
            itemHeight = spriteTable[145];
        }
        else
        {
            // Returns the row step: font height, or sprite 14's frame height on the name lists 22
            // and 23, plus 4. With g null it only measures, but a selected row still scrolls
            // through scrollIntoView.
            itemHeight = font.getHeight();
        }
        itemHeight += 2;
        int rowHeight = itemHeight + 2;
        int halfSpace = 0;
                
        if (g != null)
        {
            if ((currentScreen == 0) || (currentScreen == 2) || (currentScreen == 3) || (currentScreen == 16) || (currentScreen == 7))
            {
                g.setClip(0, panelY - 1, GameCanvas.screenWidth, panelHeight);
            }
            else
            {
                g.setClip(0, panelY - 1 + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, panelHeight);
            }

            if (selected)
            {
                int colorIndex2 = 16;
                // An identity compare, which works because getString returns the stored object.
                // The row showing string 67 uses its own colours.
                if (label == getString(67))
                {
                    colorIndex = 25;
                    colorIndex2 = 26;
                }
                // Packed flag code: one flag per byte
                int iconW = 0;
                int mask = 0;
                short spriteIconW = spriteTable[144];
                if (currentScreen == 22)
                {
                    mask = iconW = players[index][0];
                }
                else if (currentScreen == 23)
                {
                    mask = iconW = opponents[index][0];
                }

                if ((currentScreen == 22) || (currentScreen == 23))
                {
                    // The first icon is dropped only when the whole packed value equals computerName.
                    // The other two then shift left by half an icon width so the pair stays
                    // centred.
                    if (mask != computerName)
                    {
                        int flag = mask & 0xff;
                        // Letter n is drawn as frame column n % 7, row n / 7: letter 15 is frame
                        // 0x21.
                        drawSprite(g, centerX, y, 15, flag % 7 | flag / 7 << 4);
                    }
                    else
                    {
                        halfSpace = spriteIconW / 2;
                    }

                    int flag2 = iconW >> 8 & 0xff;
                    drawSprite(g, centerX - halfSpace + spriteIconW, y, 15, flag2 % 7 | flag2 / 7 << 4);
                    int flag3 = iconW >> 16 & 0xff;
                    drawSprite(g, centerX - halfSpace + (spriteIconW << 1), y, 15, flag3 % 7 | flag3 / 7 << 4);
                    drawSprite(g, centerX - spriteTable[84] - 5, y + (spriteTable[145] - spriteTable[85]) / 2, 8, 0);
                    drawSprite(g, centerX + (spriteTable[144] + (spriteTable[144] << 1)) + 5, y + (spriteTable[145] - spriteTable[85]) / 2, 8, 0);
                }
                else if (index > 0 && (index >> 8 & 0xff) == 255)
                {
                    int imgX = 0;
                    short alignFlags = canvas.itemData[4];
                    boolean centerIcon = (alignFlags & 4) == 4;
                    boolean leftIcon = (alignFlags & 1) == 1;
                    int iconShiftW = 1;
                    if (centerIcon)
                    {
                        iconShiftW = 2;
                        imgX = (GameCanvas.screenWidth / 2 - (16 + font.stringWidth(label) + 2) / iconShiftW);
                    }
                    else if (leftIcon)
                    {
                        imgX = itemX;
                    }

                    Image img = ImageBank.getImage(index & 0xff);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The icon is centred on the row's middle.
                    g.drawImage(img, imgX, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);

                    canvas.setItemLayout(1, itemX + 18 / iconShiftW, y, itemWidth, itemHeight, 412);
                    canvas.drawScrollingText(label, 1, font, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                }
                else
                {
                    canvas.setItemLayout(1, itemX, y, itemWidth, itemHeight, 412);
                    canvas.drawScrollingText(label, 1, font, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                }
            }
            else
            {
                colorIndex = 10;
                if (y > -rowHeight && y <= GameCanvas.screenHeight)
                {
                    int colorIndex2;
                    if ((currentScreen == 0) || (currentScreen == 7))
                    {
                        colorIndex2 = 11;
                    }
                    else
                    {
                        colorIndex2 = 12;
                    }
                    if (label == getString(67))
                    {
                        colorIndex = 23;
                        colorIndex2 = 24;
                    }
                    int iconW = 0;
                    int mask = 0;
                    short spriteIconW = spriteTable[144];
                    if (currentScreen == 22)
                    {
                        mask = iconW = players[index][0];
                    }
                    else if (currentScreen == 23)
                    {
                        mask = iconW = opponents[index][0];
                    }

                    if ((currentScreen == 22) || (currentScreen == 23))
                    {
                        if (mask != computerName)
                        {
                            int flag = mask & 0xff;
                            drawSprite(g, centerX, y, 14, flag % 7 | flag / 7 << 4);
                        }
                        else
                        {
                            halfSpace = spriteIconW / 2;
                        }

                        int flag2 = iconW >> 8 & 0xff;
                        drawSprite(g, centerX - halfSpace + spriteIconW, y, 14, flag2 % 7 | flag2 / 7 << 4);
                        int flag3 = iconW >> 16 & 0xff;
                        drawSprite(g, centerX - halfSpace + (spriteIconW << 1), y, 14, flag3 % 7 | flag3 / 7 << 4);
                    }
                    else if (index > 0 && (index >> 8 & 0xff) == 255)
                    {
                        int imgX = 0;
                        short alignFlags = canvas.itemData[4];
                        boolean centerIcon = (alignFlags & 4) == 4;
                        boolean leftIcon = (alignFlags & 1) == 1;
                        int iconShiftW = 1;
                        if (centerIcon)
                        {
                            iconShiftW = 2;
                            imgX = (GameCanvas.screenWidth / 2 - (16 + font.stringWidth(label) + 2) / iconShiftW);
                        }
                        else if (leftIcon)
                        {
                            imgX = itemX;
                        }

                        Image img = ImageBank.getImage(index & 0xff);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(img, imgX, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);

                        canvas.setItemLayout(0, itemX + 18 / iconShiftW, y, itemWidth, itemHeight, 412);
                        canvas.drawScrollingText(label, 0, font, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                    }
                    else
                    {
                        canvas.setItemLayout(0, itemX, y, itemWidth, itemHeight, 412);
                        canvas.drawScrollingText(label, 0, font, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                    }
                }
            }
        }

        if (selected)
        {
            scrollIntoView(y, rowHeight, selectedRow);
        }

        return rowHeight;
    }


    private static int drawThemeChoice(Graphics g, int theme, int top)
    {
        int rowHeight = spriteTable[145] + 2;
        int gridVal = 0;
        int data = 0;
        int centerX = (GameCanvas.screenWidth - (spriteTable[144] + (spriteTable[144] << 1))) / 2;
        int halfSpace = 0;
        // Half the space between top and the centred button, plus a row, less sprite 23's y
        // offset. Screen 320, button 40, top 100, rowHeight 22 and offset 0 give (140 -
        // 100 + 22) / 2 = 31 and startY 109. The button top, startY + iconVal, is always the
        // centred 140.
        int iconVal = ((GameCanvas.screenHeight - spriteTable[245]) / 2 - top + rowHeight - spriteTable[237]) / 2;
        int startY = (GameCanvas.screenHeight - spriteTable[245]) / 2 - iconVal;
        
        // The button over the figure is added only while touch slot 2 is empty, so the measuring
        // call and the drawing call do not add it twice.
        if ((currentScreen == 30 || currentScreen == 31) && GameCanvas.isSlotEmpty(2))
        {
            short w = spriteTable[244];
            short h = spriteTable[245];
            GameCanvas.setSpecialButton(2, (GameCanvas.screenWidth - spriteTable[244]) / 2, startY + iconVal, w, h, 6, -6);
        }

        if (g != null)
        {
            short spriteIconW = spriteTable[144];

            // Flag code packed as one byte per flag
            if (nameLetters != null)
            {
                // While a name is being entered, its letters are drawn packed the same way as
                // stored names; otherwise the chosen player's or opponent's stored name is drawn.
                data = gridVal = nameLetters[0] + (nameLetters[1] << 8) + (nameLetters[2] << 16);
            }
            else if (currentScreen == 30)
            {
                data = gridVal = players[instance.counters[0][1]][0];
            }
            else if (currentScreen == 31)
            {
                data = gridVal = opponents[instance.counters[1][1]][0];
            }

            if (data != computerName)
            {
                int flag = gridVal & 0xff;
                drawSprite(g, centerX, startY, 15, flag % 7 | flag / 7 << 4);
            }
            else
            {
                halfSpace = spriteIconW / 2;
            }

            int flag2 = data >> 8 & 0xff;
            drawSprite(g, centerX - halfSpace + spriteIconW, startY, 15, flag2 % 7 | flag2 / 7 << 4);
            int flag3 = data >> 16 & 0xff;
            drawSprite(g, centerX - halfSpace + (spriteIconW << 1), startY, 15, flag3 % 7 | flag3 / 7 << 4);

            // themeFigures[theme][0] is a sprite id; sprite id - 1 is then drawn on top at the same
            // spot.
            drawSprite(g, (GameCanvas.screenWidth - spriteTable[244]) / 2, startY + iconVal, themeFigures[theme][0], 0);
            drawSprite(g, (GameCanvas.screenWidth - spriteTable[244]) / 2, startY + iconVal, themeFigures[theme][0] - 1, 0);

            // A theme already taken by the player gets sprite 11 centred on its button.
            if (themes[theme][1] == -1)
            {
                int noX = (GameCanvas.screenWidth - spriteTable[244]) / 2 + (spriteTable[244] - spriteTable[114]) / 2;
                // Sprite 11 is centred on the button using its frame size, spriteTable[114] and
                // [115].
                int noY = startY + iconVal + (spriteTable[245] - spriteTable[115]) / 2;
                drawSprite(g, noX, noY, 11, 0);
            }

            GameCanvas.paintButtons(g);
        }

        return iconVal + 5 + rowHeight;
    }


    private static int drawScoreTable(Graphics g, int y)
    {
        Font fontLabel = GameCanvas.fonts[1];
        int rows = countPairs();
        // Each filled row takes a text row (font height + 4) plus the height of sprite 6. With no
        // rows and drawing on, the height becomes half the panel.
        int totalHeight = rows * (GameCanvas.fonts[3].getHeight() + 2 + 2 + spriteTable[65]);

        if (g != null)
        {
            String emptyMsg = getString(47);
            if (countPairs() == 0)
            {
                canvas.setItemLayout(6, 0, y + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, GameCanvas.fonts[1].getHeight(), 156);
                canvas.drawScrollingText(emptyMsg, 6, fontLabel, g, GameCanvas.palette[35], GameCanvas.palette[0]);
                totalHeight = panelHeight / 2;
            }
            else
            {
                int lastRow = pairs.length - 1;
                int center = (GameCanvas.screenWidth - spriteTable[94] - (spriteTable[64] + (spriteTable[64] + 1 << 1) << 1)) / 4 / 2;
                int panelTop = panelY + spriteTable[105] / 3;
                int starOffsetY = spriteTable[75] - spriteTable[95];
                int panelWidth = GameCanvas.screenWidth;
                int panelX = 0;

                // Snap the panel to whole cells when little space is lost
                if (panelWidth % spriteTable[104] < spriteTable[104] / 3)
                {
                    panelWidth = panelWidth / spriteTable[104] * spriteTable[104];
                    panelX = (GameCanvas.screenWidth - panelWidth) / 2;
                }

                int panelScoreTableTop = panelTop + (GameCanvas.fonts[3].getHeight() + 2 + 2);

                instance.drawBox(g, null, 10, panelX, panelScoreTableTop, panelWidth, panelHeight - (spriteTable[15] + 2), -1);

                int rightX = GameCanvas.screenWidth - (spriteTable[64] + (spriteTable[64] + 1 << 1)) - (GameCanvas.screenWidth - (spriteTable[244] << 1)) / 4;
                int rowY = 3 * (spriteTable[105] / 3) + (GameCanvas.fonts[3].getHeight() + 2 + 2) + y;

                int rowIndex = 0;
                int validRowCount = 0;
                Font indexFont = GameCanvas.fonts[3];
                String indexDigits = "10.";
                int indexHeight = indexFont.getHeight();
                int indexWidth = indexFont.stringWidth(indexDigits);
                int textOffsetY;

                if ((textOffsetY = (indexHeight - spriteTable[75]) / 2) < 0)
                {
                    textOffsetY = -textOffsetY;
                }

                while (rowIndex <= lastRow)
                {
                    // Rows with a free name are skipped, and numbering counts only filled rows, so
                    // the list shows 1, 2, 3 without gaps.
                    if ((pairs[rowIndex][0] != -1) && (pairs[rowIndex][2] != -1))
                    {
                        validRowCount++;
                        if (rowY + spriteTable[65] > panelY && rowY < panelY + panelHeight - (spriteTable[15] + 2) && rowY > panelScoreTableTop)
                        {
                            String indexText = Integer.toString(validRowCount) + ".";

                            canvas.setItemLayout(5, center, rowY - textOffsetY, indexWidth, indexHeight, 156);
                            canvas.drawScrollingText(indexText, 5, indexFont, g, GameCanvas.palette[58], GameCanvas.palette[3]);
                            drawName(g, pairs[rowIndex][0], center + indexWidth, rowY);
                            drawName(g, pairs[rowIndex][2], rightX, rowY);
                            drawSprite(g, GameCanvas.screenWidth / 2 + indexWidth / 2, rowY + starOffsetY, 9, 0);

                            // y advances by sprite 6's height plus a quarter of it for every
                            // filled row, drawn or not. A 20-pixel sprite gives 25 before the text
                            // row.
                            rowY += spriteTable[65] + spriteTable[65] / 2 / 2;

                            instance.drawCounterPair(g, pairs[rowIndex][1], pairs[rowIndex][3], GameCanvas.screenWidth / 2 + indexWidth / 2, rowY);
                        }
                        else
                        {
                            rowY += spriteTable[65] + spriteTable[65] / 2 / 2;
                        }

                        rowY += GameCanvas.fonts[3].getHeight() + 2 + 2;

                        rowIndex++;
                    }
                    else
                    {
                        rowIndex++;
                    }
                }
            }
        }

        return totalHeight;
    }


    private static int drawTextBlock(Graphics g, String[] lines, int y)
    {
        if (lines == null)
        {
            return 0;
        }
        else
        {
            Font font;
            int lineH = (font = GameCanvas.fonts[3]).getHeight();
            int lineCount = lines.length;
            // Height is one font row per line plus 11. Lines are drawn only when they fit wholly
            // inside the panel, less a header row and that margin.
            int totalHeight = lineH * lineCount + 11;

            if (g != null)
            {
                int yStart = y;
                g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
                instance.drawBox(g, null, 10, 0, panelY + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, panelHeight - (spriteTable[15] + 2), -1);
                g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
                g.setColor(GameCanvas.palette[20]);
                g.setFont(font);

                // Entry 6 is the type of the screen's second row, the one after the logo.
                int menuId = screenItems[currentScreen][6];

                for (int i = 0; i < lineCount; ++i)
                {
                    if (yStart >= panelY && yStart + lineH <= panelY + panelHeight - (GameCanvas.fonts[3].getHeight() + 2 + 2) - 11)
                    {
                        // menuId 107 centres lines; others start at x 11.
                        if (menuId == 107)
                        {
                            drawLabel(g, "" + lines[i], GameCanvas.screenWidth / 2, yStart + (GameCanvas.fonts[3].getHeight() + 2 + 2) + 11, 36, 35, Graphics.TOP | Graphics.HCENTER, 0);
                        }
                        else
                        {
                            drawLabel(g, "" + lines[i], 11, yStart + (GameCanvas.fonts[3].getHeight() + 2 + 2) + 11, 36, 35, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    }
                    yStart += lineH;
                }
            }

            return totalHeight;
        }
    }


    private static int drawHeaderRow(Graphics g, String header, int y)
    {
        Font font;
        // Returns the font height + 4, counting 2 pixels below the row.
        int rowHeight = (font = GameCanvas.fonts[3]).getHeight() + 2;

        if (g != null)
        {
            g.setClip(0, panelY - 1, GameCanvas.screenWidth, panelHeight);
            canvas.setItemLayout(5, itemX, y, itemWidth, rowHeight, 412);
            canvas.drawScrollingText(header, 5, font, g, GameCanvas.palette[5], GameCanvas.palette[6]);
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
        }

        return rowHeight + 2;
    }


    /** Draws the bottom-bar icons and the scroll arrows.
     *  Returns the height of the bottom bar. */
    public static int drawBottomBar(Graphics g) {
        int totalH = spriteTable[15] + 2;
        boolean canUp = false, canDown = false;
        if (g == null) {
            return totalH;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(GameCanvas.palette[0]);
        int n = measureItems(currentScreen);
        int type = screenItems[currentScreen][6];
        // The type is that of the second row of the screen. Screens whose second row is a heading
        // or a text or table block scroll freely; the others show arrows from the selected row.
        if (type == 1 || type == 103 || type == 109 || type == 110) {
            // Free-scroll screens: show arrows whenever there's content above/below
            if (n > panelHeight) {
                int hidden = n - panelY - panelHeight;
                if (-cursorY < hidden) canDown = true;
                if (cursorY < panelY) canUp = true;
            }
        } else {
            // Item-selection screens
            int firstSel = firstSelectableIndex(currentScreen);
            int lastSel  = lastSelectableIndex(currentScreen);
            int fontH    = GameCanvas.fonts[3].getHeight();
            int visRows  = panelHeight / (fontH + 2 + 2);
            if (visRows <= lastSel) {
                if (selectedRow > firstSel) canUp   = true;
                if (selectedRow < lastSel) canDown = true;
            }
        }
        if (rightKeyAction != -1 && rightKeyIcon != -1) {
            short iconH = spriteTable[15];
            // Icons are frames of sprite 1, sized by spriteTable[14] and [15], in the bottom
            // corners.
            drawSprite(g, 5, GameCanvas.screenHeight - iconH, 1, rightKeyIcon);
        }
        if (leftKeyAction != -1 && leftKeyIcon != -1) {
            short iconW = spriteTable[14];
            short iconH = spriteTable[15];
            drawSprite(g, GameCanvas.screenWidth - iconW - 5, GameCanvas.screenHeight - iconH, 1, leftKeyIcon);
        }
        int arrowMode = -1;
        if (canDown && canUp)       arrowMode = 2;
        else if (canUp)             arrowMode = 0;
        else if (canDown)           arrowMode = 1;
        if (arrowMode != -1) {
            short aw = spriteTable[14];
            int cx = GameCanvas.screenWidth / 2;
            int cy = GameCanvas.screenHeight - (totalH + aw) / 2;
            if (arrowMode == 0 || arrowMode == 2) {
                drawSprite(g, cx - aw - 2, cy, 1, 5);
            }
            if (arrowMode == 1 || arrowMode == 2) {
                drawSprite(g, cx + 2, cy, 1, 4);
            }
        }
        return totalH;
    }


    private static int drawNameEntry(Graphics g, int[] values, int y) {
        short itemH = spriteTable[65];
        if (values == null) {
            return 0;
        }
        int n = values.length;
        if (g != null) {
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
            g.setColor(GameCanvas.palette[20]);
            int fontH = GameCanvas.fonts[3].getHeight();
            // Three letters are centred, spaced by sprite 14's width + 3, in the screen's middle.
            // The y argument is only used to test visibility; the method returns sprite 6's
            // height.
            int x = (GameCanvas.screenWidth - (spriteTable[144] + ((spriteTable[144] + 3) << 1))) / 2;
            int drawY = (GameCanvas.screenHeight - spriteTable[145]) / 2;
            for (int i = 0; i < n; i++) {
                if (y >= panelY && y + itemH <= panelY + panelHeight - (fontH + 2 + 2) - 11) {
                    // Letters before letterIndex use sprite set 15, and the rest use 14. A marker is
                    // drawn under the current digit.
                    if (i == letterIndex) {
                        drawSprite(g, x + i * (spriteTable[144] + 3), drawY + spriteTable[145] - 5, 14, 54);
                    }
                    if (i < letterIndex) {
                        drawSprite(g, x + i * (spriteTable[144] + 3), drawY, 15, (values[i] % 7) | ((values[i] / 7) << 4));
                    } else {
                        drawSprite(g, x + i * (spriteTable[144] + 3), drawY, 14, (values[i] % 7) | ((values[i] / 7) << 4));
                    }
                }
            }
            GameCanvas.paintButtons(g);
        }
        return itemH;
    }


    static void dispatchAction(int action) {
        // The low byte selects the action. The next byte is an argument for actions 13, 14 and 15:
        // 0x0E05 opens screen 5.
        switch (action & 0xFF) {
            case 2:
                // Player names are saved to record 4 before the app exits.
                instance.saveRecord(4);
                canvas.setState(3);
                instance.destroyApp(false);
                return;
            case 3:
                canvas.resumeGame();
                instance.scoreShown = false;
                instance.changed = true;
                return;
            case 4:
                // The finished match's scores are stored in pairs and saved to record 2; then the
                // main screen opens with an empty back stack.
                instance.savePair();
                instance.saveRecord(2);
                instance.statusText = null;
                messageLines = null;
                if (canvas.paused) {
                    canvas.paused = false;
                }
                instance.scoreShown = false;
                canvas.setState(4);
                navStack.removeAllElements();
                enterScreen(0);
                return;
            case 5:
                if (GameCanvas.overlayScreen != null) {
                    // menuShown, logoShown and the button switch are always set together. They are
                    // false when handing over to a canvas state and true when a menu screen is
                    // shown.
                    menuShown = false;
                    logoShown = false;
                    GameCanvas.switchButtons(false);
                    canvas.setState(28);
                    GameCanvas.overlayScreen.show();
                    return;
                }
                break;
            case 8:
                popState();
                return;
            case 9:
                // Saves the settings, then starts menu music while sound is allowed and no score
                // screen is open; otherwise it stops all sounds.
                saveFlags();
                if (isFlagSet(2)) {
                    stopAllSounds();
                }
                if (!isFlagSet(0) && !isFlagSet(2)) {
                    if (!instance.scoreShown && !isFlagSet(0)) {
                        playSoundGroup(0);
                    }
                } else {
                    stopAllSounds();
                }
                popState();
                return;
            case 10:
                // Discards changed settings by reading record 1 again.
                loadFlags();
                popState();
                return;
            case 11:
                // Answer "yes" on the sound prompt: if sound was fully off, flag 5 turns every
                // sound on. The menu music then starts.
                if (isFlagSet(0)) {
                    setFlag(5, 1);
                    saveFlags();
                }
                playSoundGroup(0);
                enterScreen(0);
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 12:
                // Answer "no": everything stops, and flag 0 (no sound) is set and saved.
                stopAllSounds();
                setFlag(0, 1);
                saveFlags();
                enterScreen(0);
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 13:
                new LoadingScreen(canvas, (action >> 8) & 0xFF, -1);
                menuShown = false;
                logoShown = false;
                GameCanvas.switchButtons(false);
                return;
            case 14:
                if (!menuShown) {
                    navStack.removeAllElements();
                    menuShown = true;
                    logoShown = true;
                    GameCanvas.switchButtons(true);
                }
                enterScreen((action >> 8) & 0xFF);
                return;
            case 15:
                menuShown = false;
                logoShown = false;
                GameCanvas.switchButtons(false);
                canvas.setState((action >> 8) & 0xFF);
                return;
            case 16:
                instance.gameMode = 0;
                // The row's value, 1 to 4 on screen 16, becomes the search level.
                int cellValue = screenItems[currentScreen][(selectedRow << 2) + 3];
                instance.computerLevel = (byte) cellValue;
                menuShown = false;
                logoShown = false;
                GameCanvas.switchButtons(false);
                canvas.setState(6);
                return;
            case 17:
                // When counter [1][7] equals computerName, screen 16 is shown instead of starting
                // state 6.
                if (instance.counters[1][7] == computerName) {
                    enterScreen(16);
                    menuShown = true;
                    logoShown = true;
                    GameCanvas.switchButtons(true);
                    break;
                }
                menuShown = false;
                logoShown = false;
                GameCanvas.switchButtons(false);
                instance.gameMode = 0;
                canvas.setState(6);
                return;
            case 18:
                // An empty score table opens screen 18 instead of the table on screen 9.
                if (countPairs() == 0) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(18);
                } else {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(9);
                }
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 19:
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                enterScreen(11);
                return;
            case 20:
                // Clears and saves the table. popState removes the settings level from the stack
                // before screen 37 replaces the screen it restored.
                clearPairs();
                instance.saveRecord(2);
                popState();
                enterScreen(37);
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 21:
                // Frees the pair with the lowest total score so a new pair fits, then goes on to
                // the game-mode screen.
                clearWeakestPair();
                enterScreen(19);
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 23:
                if (instance.lastKey2 != -1) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(17);
                } else {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                }
                menuShown = true;
                logoShown = true;
                GameCanvas.switchButtons(true);
                return;
            case 25:
                runCurrentAction();
                return;
            case 28:
                int itemValue;
                // An item value of 0 keeps computerLevel unchanged. Any other value sets computerLevel
                // to 3 and becomes gameMode.
                if ((itemValue = screenItems[currentScreen][(selectedRow << 2) + 3]) == 0) {
                    if (instance.counters[1][7] != computerName) {
                        menuShown = false;
                        logoShown = false;
                        GameCanvas.switchButtons(false);
                        instance.gameMode = 0;
                        canvas.setState(6);
                        break;
                    }
                    enterScreen(16);
                    menuShown = true;
                    logoShown = true;
                    GameCanvas.switchButtons(true);
                } else {
                    instance.computerLevel = 3;
                    menuShown = false;
                    logoShown = false;
                    GameCanvas.switchButtons(false);
                    instance.gameMode = (byte) itemValue;
                    canvas.setState(6);
                }
                return;
            case 30:
                // The list-full screens are popped first, so going back from the list does not
                // return to them.
                if (currentScreen == 26) {
                    popState();
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                fillList(22, countUsed(players));
                enterScreen(22);
                return;
            case 31:
                if (currentScreen == 27) {
                    popState();
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                // The opponent list is built from the players list, without the human player and
                // with the computer first.
                fillList(23, countUsed(players));
                enterScreen(23);
                return;
            case 32:
                // A full players list leads to screen 26 from screen 20. On screen 21, the used count
                // of players is compared against the length of opponents.
                if (currentScreen == 20 && countUsed(players) == players.length) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(26);
                    return;
                }
                if (currentScreen == 21 && countUsed(players) == opponents.length) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(27);
                    return;
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                // Screens other than 20 and 21 get the state pushed and startName run, but no
                // screen change.
                startName();
                if (currentScreen == 20) {
                    freeThemes();
                    enterScreen(24);
                    return;
                }
                if (currentScreen == 21) {
                    enterScreen(25);
                    return;
                }
                break;
            case 33:
                // Remembers the row to delete. On the opponent list, row 0 is the computer, which
                // does not open the confirmation.
                byte branch = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                if (currentScreen == 22) {
                    chosenRows[0] = branch;
                    deleteList = -1;
                } else {
                    deleteList = 23;
                    chosenRows[1] = branch;
                }
                if (currentScreen != 23 || chosenRows[1] != 0) {
                    enterScreen(29);
                }
                return;
            case 34:
                int used;
                // deleteList -1 means the selection came from screen 22 (players). Any other value
                // means opponents.
                if (deleteList == -1) {
                    used = countUsed(players);
                } else {
                    used = countUsed(opponents);
                }
                if (used > 0) {
                    startName();
                    if (deleteList == -1) {
                        // removePairsOf reads the row's first value from players, so it has to run
                        // before removeRow drops that row.
                        removePairsOf(players[chosenRows[0]][0]);
                        players = removeRow(chosenRows[0], players);
                        playerRow--;
                        instance.saveRecord(2);
                        enterScreen(24);
                        break;
                    }
                    removePairsOf(opponents[chosenRows[1]][0]);
                    opponents = removeRow(chosenRows[1], opponents);
                    // Which players row is removed, and whether playerRow drops, depends on how
                    // the two chosen indices compare.
                    if (chosenRows[0] >= chosenRows[1]) {
                        players = removeRow(chosenRows[1] - 1, players);
                        playerRow--;
                    } else {
                        players = removeRow(chosenRows[1], players);
                    }
                    instance.saveRecord(2);
                    enterScreen(25);
                }
                return;
            case 35:
                // findFreeIndex returning 0 means the players list is empty, so name entry opens
                // directly.
                if (findFreeIndex(players) == 0) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    startName();
                    enterScreen(24);
                    return;
                }
                enterScreen(20);
                return;
            case 36:
                // Row value is the players index. It becomes the human side's name and row in
                // counters[0].
                playerRow = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                chosenRows[0] = playerRow;
                instance.counters[0][1] = (short) playerRow;
                instance.counters[0][7] = players[playerRow][0];
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                // nameLetters is cleared so that name entry on the next screen starts empty.
                nameLetters = null;
                enterScreen(30);
                // Music group 10 + currentTheme starts only while flag 0 is clear.
                if (!isFlagSet(0)) {
                    stopAllSounds();
                    playSoundGroup(10 + currentTheme);
                }
                return;
            case 37:
                byte entry = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                chosenRows[1] = entry;
                instance.counters[1][1] = (short) entry;
                instance.counters[1][7] = opponents[entry][0];
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                nameLetters = null;
                enterScreen(31);
                if (!isFlagSet(0)) {
                    stopAllSounds();
                    playSoundGroup(10 + currentTheme);
                }
                return;
            case 38:
                navStack.removeAllElements();
                nameLetters = null;
                // The stack is emptied, and with no used rows in players the main screen 0 is shown
                // instead of the list.
                if (countUsed(players) == 0) {
                    enterScreen(0);
                    return;
                }
                enterScreen(20);
                return;
            case 39:
                nameLetters = null;
                enterScreen(21);
                return;
            case 204:
                // Shows the ImageBank entry named by the selected main-menu row's value.
                ImageBank.display(ImageBank.get(screenItems[0][(selectedRow << 2) + 3]));
                break;
        }
    }


    /**
     * This is a layout pass with null graphics: it sums item heights and registers touch buttons
     * as a side effect. It also stores the item count in rowCount.
     */
    private static int measureItems(int screen) {
        int totalH = 0;
        int[] items = screenItems[screen];
        rowCount = countItems(screen);
        int listIndex = 0;
        int buttonIndex = 0;
        // y starts at cursorY, so the touch buttons follow the current scroll.
        int y = cursorY;
        for (int i = 0; i < rowCount; i++) {
            String text = null;
            if (itemLabels != null && itemLabels[i] != null) {
                text = itemLabels[i];
            }
            int type = items[(i << 2) + 2];
            int h;
            switch (type) {
                // Headings and soft-key rows add no height here; soft-key buttons come from
                // enterScreen.
                case 1:
                    continue;
                case 2:
                    continue;
                case 3:
                    continue;
                case 108:
                    continue;
                case 50:
                    drawHeaderRow(null, text, 0);
                    continue;
                case 52:
                    h = drawHeaderRow(null, text, 0);
                    totalH += h;
                    y += h;
                    continue;
                case 53:
                    drawDescription(null, null, y);
                    continue;
                case 102:
                    h = drawCheckRow(null, text, y, i == selectedRow, buttonIndex);
                    // Check rows get their button one row higher, at y - h.
                    GameCanvas.addButton(itemX, y - h, itemWidth, h, 0, i);
                    totalH += h;
                    buttonIndex++;
                    y += h;
                    continue;
                case 103:
                case 104:
                case 107:
                case 109:
                    String[] lines = itemLines[listIndex];
                    listIndex++;
                    h = drawTextBlock(null, lines, 0);
                    break;
                case 105:
                    h = drawThemeChoice(null, currentTheme, y);
                    break;
                case 110:
                    h = drawScoreTable(null, y);
                    break;

                default:
                    boolean selected = i == selectedRow;
                    h = drawMenuItem(null, text, y, items[(i << 2) + 3], selected);
                    int btnType = 0;
                    if (type == 51) {
                        btnType = -1;
                    }
                    // Menu rows on screens 0 and 7 get their button at y - h, the name lists at y
                    // - h / 2, and other screens at y.
                    if (currentScreen != 0 && currentScreen != 7) {
                        if (currentScreen == 22 || currentScreen == 23) {
                            GameCanvas.addButton(itemX, y - h / 2, itemWidth, h, btnType, i);
                        } else {
                            GameCanvas.addButton(itemX, y, itemWidth, h, btnType, i);
                        }
                    } else {
                        GameCanvas.addButton(itemX, y - h, itemWidth, h, btnType, i);
                    }
            }
            totalH += h;
            y += h;
        }
        return totalH;
    }


    private static void resetScrollOffsets() {
        // Text slot 0 is reset to offset 0 and slots 1, 2, 5 and 6 to -2, then scrollPending is
        // set.
        canvas.setScrollOffset(0, 0, 0);
        canvas.setScrollOffset(1, -2, 0);
        canvas.setScrollOffset(2, -2, 0);
        canvas.setScrollOffset(5, -2, 0);
        canvas.setScrollOffset(6, -2, 0);
        canvas.scrollPending = true;
    }


    private static void scrollIntoView(int top, int height, int row) {
        // Shifts cursorY so the span from top to top+height fits in the panel. For
        // example, panelY=20, panelHeight=200 and an item at 210 of height 30 give bottom 240, so
        // cursorY drops by 20.
        int bottom = top + height;
        int panelBottom = panelY + panelHeight;
        if (bottom > panelBottom) {
            int overflow = bottom - panelBottom;
            cursorY -= overflow;
            instance.changed = true;
        } else if (top < panelY) {
            int underflow = panelY - top;
            cursorY += underflow;
            instance.changed = true;
        }
        // The first selectable row always pins the list to the top of the panel.
        if (row == firstSelectableIndex(currentScreen)) {
            cursorY = panelY;
        }
    }


    private static int countItems(int screenIdx) {
        int count = 0;
        int[] items = screenItems[screenIdx];
        // Always items.length / 4, one row per four ints.
        int len = items.length / 4;
        for (int i = 0; i < len; i++) {
            count++;
        }
        return count;
    }


    private static int countSelectableItems(int screen) {
        int count = 0;
        int[] items = screenItems[screen];
        int len = items.length / 4;
        int idx = 0;
        for (int i = 0; i < len; i++) {
            int type = items[idx + 2];
            idx += 4;
            // Types 100..199 are the rows the cursor can land on.
            if (type > 99 && type < 200) {
                count++;
            }
        }
        return count;
    }


    private static String getItemText(int screen, int itemIdx) {
        String str = "";
        int[] items = screenItems[screen];
        int textId = items[itemIdx << 2];
        // A text id of -1 gives "".
        if (textId >= 0) {
            str = getString(textId);
        }
        return str;
    }


    private static int firstSelectableIndex(int screen) {
        int result = -1;
        int pos = 0;
        int[] items = screenItems[screen];
        boolean done = false;
        while (!done) {
            int present = (pos << 2) + 2;
            // Returns -1 for a screen with no selectable row, including empty screens.
            if (present <= items.length) {
                int type = items[present];
                if (type > 99 && type < 200) {
                    result = pos;
                    done = true;
                }
            } else {
                done = true;
            }
            pos++;
        }
        return result;
    }


    private static int lastSelectableIndex(int screen) {
        int result = -1;
        int[] items = screenItems[screen];
        int len = items.length / 4;
        for (int i = len - 1; i >= 0; i--) {
            int present = 2 + (i << 2);
            int type = items[present];
            if (type > 99 && type < 200) {
                result = i;
                break;
            }
        }
        return result;
    }


    /**
     * Returns the index of the first entry of screenItems[0] whose first value is 63, or -1.
     */
    static int findSelectorIndex(int screen, int slot) {
        if (0 >= screenItems.length) {
            return -1;
        }
        int[] items = screenItems[0];
        int i;
        for (i = 0; i < items.length; i += 4) {
            if (items[i] == 63) {
                return i / 4;
            }
        }
        return -1;
    }


    /**
     * Inserts a new item entry at position idx in screenItems[0].
     */
    static void insertItem(int slot, int idx, int col, int row, int spriteId, int color) {
        if (0 >= screenItems.length) {
            return;
        }
        int[] flat = screenItems[0];
        int pos = idx << 2;
        if (pos < 0 || pos > flat.length) {
            return;
        }
        int[] neo = new int[flat.length + 4];
        if (pos == 0) {
            System.arraycopy(flat, 0, neo, 4, flat.length);
        } else if (pos == flat.length) {
            System.arraycopy(flat, 0, neo, 0, flat.length);
        } else {
            System.arraycopy(flat, 0, neo, 0, pos);
            System.arraycopy(flat, pos, neo, pos + 4, flat.length - pos);
        }
        neo[pos] = col;
        neo[pos + 1] = row;
        neo[pos + 2] = 101;
        neo[pos + 3] = color;
        screenItems[0] = neo;
    }


    static void selectNextRow() {
        int fontHeight;
        // Screens with header-height rows scroll by font height + 4, the rest by the font height.
        if (currentScreen == 2 || currentScreen == 3 || currentScreen == 0
                || currentScreen == 16 || currentScreen == 9 || currentScreen == 1
                || currentScreen == 7) {
            fontHeight = (GameCanvas.fonts[3].getHeight() + 2 + 2);
        } else {
            fontHeight = GameCanvas.fonts[3].getHeight();
        }
        boolean specialItems = countSelectableItems(currentScreen) > 0;
        if (specialItems) {
            int[] items = screenItems[currentScreen];
            int type = items[(selectedRow << 2) + 2];
            int itemCount = items.length / 4;
            // On a text or table block, the cursor scrolls by one row while content remains below.
            // After that the selection jumps to the first row drawn below a block, when drawItems
            // found one.
            if (type == 103 || type == 109 || type == 104 || type == 105 || type == 110) {
                int totalH = measureItems(currentScreen);
                int overflowH = totalH - panelY - panelHeight;
                if (-cursorY < overflowH) {
                    cursorY -= fontHeight;
                }
                if (rowBelowBlock) {
                    if (firstBelowRow < 0) {
                        selectedRow++;
                        return;
                    }
                    selectedRow = firstBelowRow;
                    return;
                }
                return;
            }
            // Otherwise the selection moves to the next row, staying on the last row, and skips
            // rows that cannot be selected.
            selectedRow++;
            if (selectedRow >= itemCount) {
                selectedRow--;
            }
            type = items[(selectedRow << 2) + 2];
            if (type <= 99 || type >= 200) {
                int lastSelectable = lastSelectableIndex(currentScreen);
                if (selectedRow >= lastSelectable) {
                    selectedRow = lastSelectable;
                } else {
                    // Each recursive call raises selectedRow or clamps it to the last item, so the
                    // recursion ends on a selectable row or on lastSelectable.
                    selectNextRow();
                }
            }
        }
        // Scroll offsets are reset and the screen measured again, so the touch buttons match the
        // new scroll.
        resetScrollOffsets();
        measureItems(currentScreen);
    }

    private static void drawCornerIcon(Graphics g)
    {
        // Frame 2 of sprite 1 goes at the bottom right. In states 15, 21 and 25, frame 1 also goes
        // at the bottom left.
        int x = GameCanvas.screenWidth -spriteTable[14] - 2;
        int y = GameCanvas.screenHeight -spriteTable[15];

        HG.drawSprite(g, x,y, 1,2);

        if ( ( canvas.state == 15 ) ||
             ( canvas.state == 21 ) ||
             ( canvas.state == 25 ) )
        {
            HG.drawSprite(g, 2,y, 1,1);
        }
    }


    // each screen row holds four ints; the item type is in the third one
    static void selectPreviousRow()
    {
        boolean isList = countSelectableItems(HG.currentScreen) > 0;
        int backupCursor = HG.selectedRow;
        int sizes;
        if (((HG.currentScreen == 2) || (HG.currentScreen == 3)
                || (HG.currentScreen == 0)
                || (HG.currentScreen == 16)
                || (HG.currentScreen == 9)
                || (HG.currentScreen == 1)
                || (HG.currentScreen == 7)))
        {
            sizes = GameCanvas.fonts[3].getHeight()+2+2;
        }else{
            sizes = GameCanvas.fonts[3].getHeight();
        }
        if(isList == true)
        {
            int[] data = HG.screenItems[HG.currentScreen];
            int action = data[(HG.selectedRow << 2) + 2];
            // Rows that are not text blocks or score tables just step up. They jump straight to
            // blockRow when drawItems marked a text row above the selection.
            if ((action != 103) && (action != 109) && (action != 104) && (action != 105) && (action != 110))
            {
                if (((HG.blockRow >= 0) && (HG.blockRow < HG.selectedRow)))
                {
                    HG.selectedRow = HG.blockRow;
                } else
                {
                    --HG.selectedRow;
                }
            }else
            {
                // On a text block, the cursor scrolls back while the content is scrolled up;
                // otherwise the selection moves up a row. If blockShown is set and nothing moved,
                // it is forced up a row.
                if(HG.cursorY < HG.panelY)
                {
                    HG.cursorY+=sizes;
                }else
                {
                    --HG.selectedRow;
                }
                if((blockShown == true)&&(backupCursor == HG.selectedRow))
                {
                    --HG.selectedRow;
                }
            }
            int offset = firstSelectableIndex(HG.currentScreen);
            // A move above the first selectable row is undone.
            if(HG.selectedRow < offset)
            {
                HG.selectedRow = backupCursor;
            }
            action = data[(HG.selectedRow << 2) + 2];
            if(action <= 99 || action >= 200)
            {
                selectPreviousRow();
            }            
        }
        resetScrollOffsets();
        measureItems(HG.currentScreen);
    }


    static void runCurrentAction()
    {
        int rows = HG.screenItems[HG.currentScreen].length >> 2;
        if ((HG.selectedRow < 0) || (HG.selectedRow >= rows))
        {
            return;
        }
        int[] data = HG.screenItems[HG.currentScreen];
        int offset = HG.selectedRow << 2;
        // Entry 1 of a row is its target screen or action, entry 2 its type, and entry 3 its
        // value.
        int target = data[offset + 1];
        int place = data[offset + 3];
        int type = data[offset + 2];
        int itemCount = 0;
        int i = 0;       
        switch (type)
        {
            case 51:
            {
                return;
            }
            case 100:
            {
                // Type 100 opens screen target and pushes the way back.
                HG.navStack.push(new Integer(HG.currentScreen));
                HG.navStack.push(new Integer(HG.selectedRow));
                HG.navStack.push(new Integer(HG.cursorY));
                enterScreen(target);
                return;
            }
            case 101:
            {
                dispatchAction(target);
                return;
            }
            case 102:
            {
                int checkIndex = -1;
 
                // checkIndex becomes this row's position among the check rows, which is its slot
                // in checkStates.
                for (i = 0; i <= HG.selectedRow; i++)
                {
                    data = HG.screenItems[HG.currentScreen];
                    type = data[(i << 2) + 2];
                    if (type == 102)
                    {
                        ++checkIndex;
                    }
                }
                itemCount = countItems(HG.currentScreen);
                // Check rows with the same value form one group: all rows of the group are cleared
                // to 2, then this row is set to 1. On screen 2, the four sound rows share value 0
                // and the two rows with value 1 form the second group.
                if(place>=0)
                {
                    int listIndex=0;
                    for(i=0;i<itemCount;++i)
                    {
                        data = HG.screenItems[HG.currentScreen];
                        type = data[(i << 2) + 2];
                        if (type == 102)
                        {                            
                            if(data[(i << 2) + 3]==place)
                            {
                            	checkStates[listIndex]= (byte) 2;
                            }
                            ++listIndex;
                        }
                    }
                }

                checkStates[checkIndex] = 1;

                // The target selects the flag. Targets 0, 1, 2 and 7 set flags 0, 1, 2 and 5 of
                // the sound group; 3 and 4 set and clear flag 3; 8 and 9 set and clear flag 6.
                // Nothing is saved until action 9.
                switch(target)
                 {
                     case 0:
                     {
                         setFlag(0,  1);
                         return;
                     }
                     case 1:
                     {
                         setFlag(1,  1);
                         return;
                     }
                     case 2:
                     {
                         setFlag(2,  1);
                         return;
                     }
                     case 3:
                     {
                         setFlag(3,  1);
                         return;
                     }
                     case 4:
                     {
                        setFlag(3, 0);
                        return;
                     }
                     case 7:
                     {
                        setFlag(5, 1);
                        return;
                     }
                     case 8:
                     {
                         setFlag(6, 1);
                         return;
                     }
                     case 9:
                     {
                         setFlag(6, 0);
                         break;
                     }
                     default:
                         break;
                 }                
                 break;
            }
            case 109:
            {
                enterScreen(target);
                return;
            }
            default:
                break;
        }
    }


    static void drawItems(Graphics g)
    {
        int type;
        if (HG.currentScreen == -1)
        {
            return;
        }
        int[] data = HG.screenItems[HG.currentScreen];
        // offset is the y of the next row, starting at the scroll position.
        int offset = HG.cursorY;
        int blockIndex = 0;
        int subIndex = 0;
        String label;

        // These markers are rebuilt on every pass, and selectPreviousRow reads them to decide how far
        // to move.
        HG.rowBelowBlock = false;
        HG.blockShown = false;
        boolean blockDrawn = false;
        HG.rowSeen = false;
        HG.firstBelowRow = -1;
        HG.blockRow=-1;
        
        // Each block is measured with null graphics first, then drawn only when its span overlaps
        // the panel; offset advances either way.
        for (int row = 0; row < rowCount; ++row) {
            type = data[(row << 2) + 2];
            if (type < 0) {
            } else {
                if (HG.itemLabels == null) {
                    label = "null";
                } else if (HG.itemLabels[row] == null) {
                    label = "null";
                } else {
                    label = HG.itemLabels[row];
                }
                g.setClip(itemX, panelY, itemWidth, panelHeight);
                switch (type) {
                    case 1:
                    {
                        int top = HG.panelY;
                        Font font = GameCanvas.fonts[3];
                        int height = font.getHeight() + 2;
                        if (g != null)
                        {
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if ((HG.currentScreen != 30) && (HG.currentScreen != 31))
                            {
                                canvas.setItemLayout(2, itemX, top, itemWidth, height, 156);
                                canvas.drawScrollingText(label, 2, font, g, GameCanvas.palette[5], GameCanvas.palette[6]);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        break;
                    case 50:
                        drawDescription(g, label, HG.panelY);
                        break;
                    case 51:
                    {
                        if (instance.changed && logoShown && g != null)
                        {
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (GameCanvas.logoImage != null)
                            {
                                int width = GameCanvas.logoImage.getWidth();
                                // Subtraction binds tighter than >>, so this centres the logo. For
                                // example, (240 - 100) >> 1 = 70.
                                int x = GameCanvas.screenWidth - width >> 1;
                                g.drawImage(GameCanvas.logoImage, x, 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                    }
                    case 52:
                        offset += drawDescription(g, label, offset);
                        break;
                    case 53:
                        drawDescription(g, null, offset);
                        break;
                    case 103:
                    case 104:
                    case 107:
                    case 109:
                    {
                        // blockIndex walks itemLines in the same row order enterScreen filled it. Adding
                        // a text type in one place and not the other would misalign every block
                        // after it.
                        String[] texts = HG.itemLines[blockIndex];
                        blockIndex++;
                        int height = drawTextBlock(null, texts, offset);
                        int shift = offset + height;
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawTextBlock(g, texts, offset);
                            blockDrawn = true;
                            if ((rowSeen == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.blockShown = true;
                                blockRow=row;
                            }
                        }
                        offset += height;
                        break;
                    }
                    case 105:
                    {
                        int height = drawThemeChoice(null, currentTheme, offset);
                        int shift = offset + height;
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawThemeChoice(g, currentTheme, offset);
                                blockDrawn = true;
                            if ((rowSeen == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.blockShown = true;
                            }
                        }
                        offset += height;
                        break;
                    }
                    case 108:
                    {
                        int[] digits = HG.nameLetters;
                        // The name entry is always laid out at panelY and does not move offset.
                        int shift = offset + drawNameEntry(null, digits, HG.panelY);
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawNameEntry(g, digits, HG.panelY);
                                blockDrawn = true;
                            if ((rowSeen == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.blockShown = true;
                                blockRow=row;
                            }
                        }
                        break;
                    }
                    case 110:
                    {
                        int height = drawScoreTable(null, offset);
                        int shift = offset + height;
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawScoreTable(g, offset);
                            if ((rowSeen == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.blockShown = true;
                                blockRow=row;
                            }
                        }
                        offset += height;
                        break;
                    }
                    default:
                    {
                        boolean selected = row == HG.selectedRow;
                        int height = 0;
                        if (type == 102)
                        {
                                height = drawCheckRow(null, label, offset, selected, subIndex);
                        } else
                        {
                                height = drawMenuItem(null, label, offset, data[(row << 2) + 3], selected);
                        }
                        HG.rowSeen = true;
                        int shift = offset + height;
  
                        int limit = (panelY + panelHeight);
                    	
                        // The selected row is drawn even when out of view, which lets drawMenuItem
                        // scroll it into view.
                        if ((((shift > panelY) && (offset < limit))) || selected)
                           {
                               if (type == 102) {
                                       drawCheckRow(g, label, offset, selected, subIndex++);
                               } else {
                                       int rowShift=0;
                                       // Screens other than 0, 2 and 7 draw menu rows one header
                                       // row lower, under their heading.
                                       if((currentScreen!=0)&&(currentScreen!=2)&&(currentScreen!=7))
                                       {
                                           rowShift=(GameCanvas.fonts[3].getHeight()+2+2);
                                       }
                                       if(offset>panelY-1)
                                       {
                                       drawMenuItem(g, label, offset+rowShift, data[(row << 2) + 3], selected);
                                       }
                               }
                               if((blockDrawn==true)&&(row>HG.selectedRow))
                               {
                                       HG.rowBelowBlock = true;
                                       if (HG.firstBelowRow < 0)
                                       {
                                               HG.firstBelowRow = row;
                                       }
                               }
                               HG.rowSeen = true;
                               HG.lastDrawnRow = row;
                           }
                        else if (type == 102)
                        {
                                // subIndex counts check rows whether or not they are drawn, so
                                // each keeps its own checkStates slot.
                                ++subIndex;
                        }
                        offset += height;
                        break;
                    }
                }
            }
        }
    }



    static void popState()
    {
        if (navStack.empty() == false) {

            // Values come off in the reverse of the order they were pushed: cursorY, then the row,
            // then the screen.
            Integer reserved = (Integer) HG.navStack.pop();
            int savedCursorY = reserved.intValue();
            reserved = (Integer) HG.navStack.pop();
            int activeIndex = reserved.intValue();
            reserved = (Integer) HG.navStack.pop();
            // enterScreen resets the selection and scroll, so the saved values are put back after
            // it.
            HG.enterScreen(reserved.intValue());
            HG.selectedRow = activeIndex;
            HG.cursorY = savedCursorY;
        }
    }


    static void enterScreen(int screen)
    {
        instance.changed = true;
        switch (HG.currentScreen)
        {
            case 21:
                // Leaving the opponent menu resets deleteList to the player list.
                deleteList = -1;
                break;
            default:
                break;
        }
        itemLabels = null;
        HG.itemLines = null;
        rowCount = 0;
        HG.currentScreen = screen;
        GameCanvas.resetButtons(20);
        itemX = 10;
        panelY = GameCanvas.logoImage.getHeight() + 2 + 4;
        itemWidth = GameCanvas.screenWidth - 20;
        // The panel is the space between logo and bottom bar, rounded down to whole menu rows. A
        // 320-pixel screen, a 50-pixel logo, a 22-pixel bar and 18-pixel rows give 242, rounded to
        // 13 rows = 234.
        panelHeight = (GameCanvas.screenHeight - (GameCanvas.logoImage.getHeight() + 2 + 4) - (spriteTable[15] + 2))
                / (GameCanvas.fonts[3].getHeight() + 2 + 2) * (GameCanvas.fonts[3].getHeight() + 2 + 2);
        switch (screen)
        {
            case 0:
                // The main menu restarts menu music with group 0 or 1 at random and empties the
                // back stack.
                stopAllSounds();
                if (randomRange(0, 1) == 0)
                {
                    playSoundGroup(0);
                } else
                {
                    playSoundGroup(1);
                }
                navStack.removeAllElements();
                break;
            case 24:
            case 25:
                GameCanvas.initMenuButtons();
                break;
            case 30:
            case 31:
                GameCanvas.initGameButtons();
                break;
            default:
                break;
        }
        resetScrollOffsets();
        if ((HG.currentScreen != 0) && (HG.currentScreen != 2) && (HG.currentScreen != 3)
                && (HG.currentScreen != 16) && (HG.currentScreen != 7))
        {
            canvas.setItemClip(0, itemX, panelY + (GameCanvas.fonts[3].getHeight() + 2 + 2), itemWidth, panelHeight);
        } else
        {
            canvas.setItemClip(0, itemX, panelY, itemWidth, panelHeight);
        }
        canvas.setItemClip(1, itemX, panelY, itemWidth, panelHeight);
        canvas.setItemClip(5, itemX, panelY, itemWidth, panelHeight);
        cursorY = panelY;
        int[] data = HG.screenItems[HG.currentScreen];
        rowCount = countItems(screen);
        if ((itemLabels == null) || (itemLabels.length != rowCount))
        {
            itemLabels = new String[rowCount];
        }
        int textCount = 0;
        int listCount = 0;
        boolean hasActiveItems = false;
        leftKeyAction = -1;
        rightKeyAction = -1;
        leftKeyIcon = -1;
        rightKeyIcon = -1;
        // Soft-key touch areas are at least 32 pixels square.
        int keyWidth = Math.max(32, spriteTable[14]);
        int keyHeight = Math.max(32, spriteTable[15]);
        for (int row = 0; row < rowCount; row++)
        {
            int type = data[(row << 2) + 2];
            switch (type)
            {
                case 2:
                {
                    getString(data[row << 2]);
                    // A type 2 row makes the right soft key and type 3 the left one: entry 1 is
                    // the action and entry 3 the icon frame.
                    rightKeyAction = data[(row << 2) + 1];
                    rightKeyIcon = data[(row << 2) + 3];
                    GameCanvas.addButton(GameCanvas.screenWidth - keyWidth - 2, GameCanvas.screenHeight - keyHeight,
                            keyWidth, keyHeight, 1, -7);
                    break;
                }
                case 3:
                {
                    getString(data[row << 2]);
                    leftKeyAction = data[(row << 2) + 1];
                    leftKeyIcon = data[(row << 2) + 3];
                    GameCanvas.addButton(2, GameCanvas.screenHeight - keyHeight, keyWidth, keyHeight, 1, -6);
                    break;
                }
                // Check rows fall through to default, so they get a label as well as being
                // counted.
                case 102:
                    listCount++;
                default:
                    itemLabels[row] = getItemText(screen, row);
                    break;
                case 103:
                case 104:
                case 107:
                case 109:
                    textCount++;
                    break;
                case 108:
                    break;
            }
            // Types 100..149 make the screen selectable, which adds a default select key below.
            if ((type > 99) && (type < 150))
            {
                hasActiveItems = true;
            }
        }
        if (listCount > 0)
        {
            if ((HG.checkStates == null) || (HG.checkStates.length != listCount))
            {
                HG.checkStates = new byte[listCount];
            }
            int listIndex = 0;
            for (int row = 0; row < rowCount; row++)
            {
                if (data[(row << 2) + 2] == 102)
                {
                    int option = data[(row << 2) + 1];
                    int state = 2;
                    switch (option)
                    {
                        // The starting check state mirrors the saved flags, using the same mapping
                        // as runCurrentAction.
                        case 0:
                            if (isFlagSet(0))
                            {
                                state = 1;
                            }
                            break;
                        case 1:
                            if (isFlagSet(1))
                            {
                                state = 1;
                            }
                            break;
                        case 2:
                            if (isFlagSet(2))
                            {
                                state = 1;
                            }
                            break;
                        case 3:
                            if (isFlagSet(3))
                            {
                                state = 1;
                            }
                            break;
                        case 4:
                            if (!isFlagSet(3))
                            {
                                state = 1;
                            }
                            break;
                        case 7:
                            if (isFlagSet(5))
                            {
                                state = 1;
                            }
                            break;
                        case 8:
                            if (isFlagSet(6))
                            {
                                state = 1;
                            }
                            break;
                        case 9:
                            if (!isFlagSet(6))
                            {
                                state = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    HG.checkStates[listIndex] = (byte) state;
                    listIndex++;
                }
            }
        }
        if (textCount > 0)
        {
            HG.itemLines = new String[textCount][];
            int lineIndex = 0;
            for (int row = 0; row < rowCount; row++)
            {
                int type = data[(row << 2) + 2];
                if ((type != 103) && (type != 109) && (type != 107))
                {
                    if (type == 104)
                    {
                        // For type 104, entry 1 picks generated text: 1 the about text with the
                        // MIDlet-Version property, 2 bundle 2's first string, 3 the empty-table
                        // message, 5 four help strings separated by blank lines.
                        int textId = data[(row << 2) + 1];
                        Font font = GameCanvas.fonts[3];
                        int width = itemWidth - 11;
                        String[] lines = null;
                        switch (textId)
                        {
                            case 1:
                            {
                                char[] date = new String("08-04-2011").toCharArray();
                                lines = wrapText(new StringBuffer().append("(c) 20").append(date[8]).append(date[9])
                                        .append(",\n").append(getString(71)).append("\n").append(getString(0)).append("\n")
                                        .append(instance.getAppProperty("MIDlet-Version")).toString(), font, width);
                                break;
                            }
                            case 2:
                            {
                                lines = wrapText(getString(131072), font, width);
                                break;
                            }
                            case 3:
                            {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(getString(47));
                                lines = wrapText(buffer.toString(), font, itemWidth - 10);
                                break;
                            }
                            case 5:
                            {
                                lines = wrapText(new StringBuffer().append(getString(65644)).append("\n\n").append(getString(65645))
                                        .append("\n\n").append(getString(65646)).append("\n\n").append(getString(65647))
                                        .toString(), font, width);
                                break;
                            }
                            default:
                                break;
                        }
                        HG.itemLines[lineIndex] = lines;
                        lineIndex++;
                    }
                } else
                {
                    // Types 103, 107 and 109 wrap their own row text, 11 pixels narrower than the
                    // rows.
                    HG.itemLines[lineIndex] = wrapText(getItemText(screen, row), GameCanvas.fonts[3], itemWidth - 11);
                    lineIndex++;
                }
            }
        }
        totalHeight = measureItems(screen);
        // Without its own right key, a selectable screen gets action 25, which runs the selected
        // row.
        if ((rightKeyAction == -1) && hasActiveItems)
        {
            rightKeyAction = 25;
            getString(50);
            rightKeyIcon = 1;
            GameCanvas.addButton(GameCanvas.screenWidth - keyWidth - 2, GameCanvas.screenHeight - keyHeight,
                    keyWidth, keyHeight, 1, -7);
        }
        // Without its own left key, a screen reached from another gets action 8, which goes back.
        if ((leftKeyAction == -1) && (navStack.size() > 0))
        {
            leftKeyAction = 8;
            getString(27);
            leftKeyIcon = 2;
            GameCanvas.addButton(2, GameCanvas.screenHeight - keyHeight, keyWidth, keyHeight, 1, -6);
        }
        selectedRow = firstSelectableIndex(screen);
    }


    public static void initAnimations()
    {

        // Each row follows the layout of newAnimation: two -1 slots, a sprite id, then a frame
        // state.
        animations = new int[11][];
        // Slot 0 is the figure while its panel slides and slot 1 the idle figure. Slots 2..5 are
        // the four theme faces, 6 and 7 the taunting faces of sides 0 and 1, 8 and 9 the menu
        // decorations, and 10 the moving body of the side to play.
        animations[0] = newAnimation(39, 0);
        animations[1] = newAnimation(41, 0);
        animations[2] = newAnimation(23, 0);
        animations[3] = newAnimation(26, 0);
        animations[4] = newAnimation(29, 0);
        animations[5] = newAnimation(32, 0);
        animations[6] = newAnimation(23, 0);
        animations[7] = newAnimation(23, 0);
        animations[8] = newAnimation(3, 0);
        animations[9] = newAnimation(5, 0);
        animations[10] = newAnimation(24, 0);

        // Only these slots start animating now. Slots 1, 6 and 7 wait until the game starts them.
        setFrameState(animations[0], 10);
        setFrameState(animations[2], 6);
        setFrameState(animations[3], 7);
        setFrameState(animations[4], 8);
        setFrameState(animations[5], 9);

        setFrameState(animations[8], 1);
        setFrameState(animations[9], 2);
        setFrameState(animations[10], 5);

    }


    // the second argument is not stored; the last column always starts at 0
    private static int[] newAnimation(int spriteId, int frame)
    {
        int[] animation = new int[4];
        animation[0] = -1;
        animation[1] = -1;
        animation[2] = spriteId;

        animation[3] = 0;
        return animation;
    }



    private static void loadFlags()
    {
        // A stored record of the wrong length is replaced by zeros and not written back. A missing
        // record gets the defaults (flags 3 and 5 set), which are saved.
        if (recordStoreExists(1) == true)
        {
            flagBytes = readRecord(1);
            if (flagBytes.length != 7) {
                flagBytes = new byte[7];
                return;
            }
        } else
        {
           flagBytes[0]= 0;
           flagBytes[1]= 0;
           flagBytes[2]= 0;
           flagBytes[5]= 01;
           flagBytes[3]= 01;
           flagBytes[4]= 0;
            saveFlags();
        }
    }


    private static void saveFlags()
    {
        writeRecord(1, flagBytes);
    }


    // flags 1, 2 and 5 exclude each other; setting flag 0 clears all three
    private static void setFlag(int flag, int state)
    {
        // Values other than 0 or 1, or out of range, are ignored.
        if ((flag < -1) || (flag >= flagBytes.length)) {
            return;
        }
        if ((state != 0) && (state != 1)) {
            return;
        }
        if ((flag == 1) && (state == 1))
        {
            flagBytes[1] = 1;
            flagBytes[2] = 0;
            flagBytes[5] = 0;
            return;
        }
        if ((flag == 2) && (state == 1))
        {
            flagBytes[1] = 0;
            flagBytes[2] = 1;
            flagBytes[5] = 0;
            return;
        }
        if ((flag == 0) && (state == 1))
        {
            flagBytes[1] = 0;
            flagBytes[2] = 0;
            flagBytes[5] = 0;
            return;
        }
        if ((flag == 5) && (state == 1))
        {
            flagBytes[1] = 0;
            flagBytes[2] = 0;
            flagBytes[5] = 1;
            return;
        }        
        flagBytes[flag] = (byte) state;
    }


    public static boolean isFlagSet(int slotIndex)
    {
        if ((slotIndex < -1) || (slotIndex >= flagBytes.length)) {
            return false;
        }
        // Flag 0 is worked out from bytes 1, 2 and 5 rather than read from its own byte.
        if (slotIndex==0)
        {
            return (flagBytes[1]==0)&&(flagBytes[2]==0)&&(flagBytes[5]==0);
        }
        if (flagBytes[slotIndex] == 1) {
            return true;
        }
        return false;
    }



public final void drawBackground(Graphics g)
{
    // Layers are drawn back to front: background and ground, the front strip (sprite 2), the two
    // animated decorations and sprite 4 half past the right edge.
    drawGround(g, GameCanvas.screenHeight);

    HG.drawSprite(g,0, GameCanvas.screenHeight-spriteTable[25],2, 0);
    HG.drawSprite(g,0, GameCanvas.screenHeight-spriteTable[25],animations[8][2],animations[8][3]);
    HG.drawSprite(g,0, GameCanvas.screenHeight-spriteTable[25],animations[9][2],animations[9][3]);
    HG.drawSprite(g,GameCanvas.screenWidth-spriteTable[44]/2, GameCanvas.screenHeight-spriteTable[375],4, 0);

}


private static void drawGround(Graphics g, int screenHeight)
{
    // Background tiles (sprite 35) fill upward from above the back ground row. Rows of sprites 36
    // and 37 then run along the bottom, every sprite 35 width.
    g.setClip(0,0,GameCanvas.screenWidth, screenHeight);

    int top = screenHeight-spriteTable[375];
    int top2 = top-spriteTable[365];

    int sansTopY = top2-spriteTable[355];
    int stepX = spriteTable[354];
    for (int x = 0; x < GameCanvas.screenWidth; x += stepX) {
        for (int y = sansTopY; y > 0-spriteTable[355]; y -= spriteTable[355]) {
            HG.drawSprite(g,x,y,35, 0);
        }
        HG.drawSprite(g,x,top2, 36, 0);
        HG.drawSprite(g,x,top,37, 0);
    }
}


	/**
	 * Draws a box by tiling nine frames of sprite, numbered row<<4|column (0-2 top, 16-18
	 * middle, 32-34 bottom). The tile size comes from spriteTable[sprite*10+4] and +5 and must
	 * be positive, or the loops never end.
	 */
	private void drawBox(Graphics g, String[] text, int sprite, int x, int y, int w, int h, int buttons) {
		int tw = spriteTable[sprite * 10 + 4],th = spriteTable[sprite * 10 + 5];
		final int r = x + w, b = y + h;
		// In the game's message states, touch slot 6 covers the box, so a tap on it counts as a
		// button.
		if (!menuShown && (canvas.state == 15 || canvas.state == 21 || canvas.state == 25)) {
			GameCanvas.setGameSlot(6, x, y, r, b, 1, -6);
		}
		//按九宫格方式平铺边框和底色
		for (int dx = x; dx < r; dx += tw) {
			for (int dy = y; dy < b; dy += th) {
				if (dx == x && dy == y) {
					drawSprite(g, dx, dy, sprite, 0);
				}
				else if (dx >= r - tw && dy == y) {
					drawSprite(g, r - tw, dy, sprite, 2);
				}else if (dx == x && dy >= b - th) {
					drawSprite(g, dx, b - th, sprite, 32);
				}else if (dx >= r - tw && dy >= b - th) {
					drawSprite(g, r - tw, b - th, sprite, 34);
				}else if (dx == x && dy < b - th) {
					drawSprite(g, dx, dy, sprite, 16);
				}else if (dx >= r - tw && dy < b - th) {
					drawSprite(g, r - tw, dy, sprite, 18);
				}else if (dx < r - tw && dy == y) {
					drawSprite(g, dx, dy, sprite, 1);
				}else if (dx < r - tw && dy >= b - th) {
					drawSprite(g, dx, b - th, sprite, 33);
				}else {
					
					drawSprite(g, dx, dy, sprite, 17);
				}
			}
			// The right-edge corners are drawn again after each column, so the box ends on whole
			// tiles when its width is not a multiple of tw.
			drawSprite(g, r - tw, y, sprite, 2);
			drawSprite(g, r - tw, b - th, sprite, 34);
		}
		// messageArrows selects the scroll arrows: -1 none, 0 up, 1 down, 2 both. A nonzero arrowFlash
		// entry shows the highlighted frame and counts down.
		if (sprite == 49) {
			final int arrowState = messageArrows;
			final int arrowX = r - spriteTable[514] - 4;
			final int bottomY = b - th - spriteTable[515];
			final int topY = y + th;
			if (arrowState != -1) {
				if (arrowState == 0 || arrowState == 2) {
					if (arrowFlash[0] == 0) {
						drawSprite(g, arrowX, topY, 51, 1);
					} else {
						arrowFlash[0]--;
						drawSprite(g, arrowX, topY, 51, 3);
					}
				}
				if (arrowState == 1 || arrowState == 2) {
					if (arrowFlash[1] == 0) {
						drawSprite(g, arrowX, bottomY, 51, 0);
					} else {
						drawSprite(g, arrowX, bottomY, 51, 2);
						arrowFlash[1]--;
					}
				}
			}
		}
		// buttons -1 draws no button; 0 is left, 1 is right, 2 is both, placed under the box at
		// bounds[i][2].
		switch (buttons) {
			case 0: {
				drawSprite(g, bounds[0][2], b, 50, 0);
				break;
			}
			case 1: {
				drawSprite(g, bounds[1][2], b, 50, 1);
				break;
			}
			case 2: {
				drawSprite(g, bounds[0][2], b, 50, 0);
				drawSprite(g, bounds[1][2], b, 50, 1);
				break;
			}
		}
		if (text == null) {
			return;
		}
		g.setFont(GameCanvas.fonts[3]);
		final int lineHeight = GameCanvas.fonts[3].getHeight();
		// Lines are centred vertically using the number that fit: a 60-pixel box with three
		// 16-pixel rows starts at (60 - 48 + 2) / 2 = 7.
		int lineY = (messageBox[3] - (lineHeight + 2) * messageBox[5] + 2) / 2;
		g.setClip(messageBox[0], messageBox[1], messageBox[2] + 1, messageBox[3] + 1);
		for (int row = messageBox[6]; row < messageBox[7]; ++row) {
			// When slots 4 and 5 of messageBox are equal the rows are centred; otherwise they are
			// left-aligned 4 pixels in.
			if (messageBox[5] == messageBox[4]) {
				drawLabel(g,text[row]+"",messageBox[0] + messageBox[2] / 2,messageBox[1] + lineY,36,35,Graphics.TOP | Graphics.HCENTER, 0);
			} else {
				drawLabel(g,text[row]+"",messageBox[0] + 4, messageBox[1] + lineY,36,35,Graphics.TOP | Graphics.LEFT, 0);
			}
			lineY += lineHeight + 2;
		}
	}

	public final void drawResults(Graphics g) {
		drawBackground(g);
		// Both figures are placed in from the edges, one margin being a quarter of the width not
		// taken by two bodies. The scores of both sides go between them, with text 65653 below.
		final int margin = (GameCanvas.screenWidth - (spriteTable[244] << 1)) / 4;
		final int rightIconX = GameCanvas.screenWidth - spriteTable[themeFigures[counters[1][2]][0] * 10 + 4] - margin;
		final int iconTopY = -spriteTable[237] + 2;
		final int pairOffsetX = (spriteTable[244] - (spriteTable[64] + ((spriteTable[64] + 1) << 1))) / 2;
		final int verticalDividerDiff = spriteTable[75] - spriteTable[95];
		int panelW = rightIconX+spriteTable[themeFigures[counters[1][2]][0] * 10 + 4]-margin - 10;
		int panelX = margin;
		// The panel is widened to whole tiles of sprite 10 and centred again: 150 with 16-pixel
		// tiles becomes 160.
		int rem = panelW%spriteTable[104];
		if (rem > 0) {//背景不规则底部余数
			final int tileW = spriteTable[104];
			panelW = (tileW * (panelW/tileW + 1));
			panelX = ((GameCanvas.screenWidth - panelW) / 2);
		}
		drawSprite(g, margin, iconTopY, themeFigures[counters[0][2]][0], 0);
		drawSprite(g, margin, iconTopY, themeFigures[counters[0][2]][0]-1, 0);
		drawSprite(g, rightIconX, iconTopY, themeFigures[counters[1][2]][0], 0);
		drawSprite(g, rightIconX, iconTopY, themeFigures[counters[1][2]][0]-1, 0);
		final int labelY1 = iconTopY + (-spriteTable[237] + spriteTable[244]) / 5 * 3;
		drawBox(g, null, 10, panelX, labelY1, panelW,
					spriteTable[65] + spriteTable[5] + GameCanvas.fonts[1].getHeight() + 36, -1);
		final int countY = labelY1 + 9;
		drawName(g, instance.counters[0][7], margin + pairOffsetX, countY);
		final int rightCountX = GameCanvas.screenWidth - (spriteTable[64] + ((spriteTable[64] + 1) << 1))
				- (GameCanvas.screenWidth - (spriteTable[244] << 1)) / 4 - pairOffsetX;
		drawName(g, opponents[instance.counters[1][1]][0], rightCountX, countY);
		drawSprite(g, (GameCanvas.screenWidth/2), countY + verticalDividerDiff, 9, 0);
		final int pairY = countY + (spriteTable[65] + 9);
		drawCounterPair(g, counters[0][8], counters[1][8], GameCanvas.screenWidth/2, pairY);
		final int textY = pairY + (spriteTable[5] + 9);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		final Font font = GameCanvas.fonts[1];
		canvas.setItemLayout(5, (panelX + 7), textY, (panelW - 14), GameCanvas.fonts[1].getHeight(), 28);
		canvas.drawScrollingText(getString(65653), 5, font, g, GameCanvas.palette[52], GameCanvas.palette[53]);
		drawCornerIcon(g);
	}

	//三个字节各存一位数字，帧号按每行7个换算
	private static void drawName(Graphics g, int packed, int x, int y) {
		int xOffset = spriteTable[64] + 1;
		int shift = 0;
		// When packed equals computerName, the first letter is left out and the other two move one
		// slot left.
		if (packed != computerName) {
			int digit0 = packed & 0xFF;
			// Example: letter 9 maps to frame 1<<4|2 = 18.
			drawSprite(g, x, y, 7, digit0 / 7 << 4 | digit0 % 7);
		} else {
			shift = xOffset;
		}
		final int digit1 = packed >> 8 & 0xFF;
		drawSprite(g, x - shift + xOffset, y, 7, digit1 / 7 << 4 | digit1 % 7);
		final int digit2 = packed >> 16 & 0xFF;
		drawSprite(g, x - shift + (xOffset << 1), y, 7, digit2 / 7 << 4 | digit2 % 7);
	}

	private void drawCounterPair(Graphics g, int leftType, int rightType, int x, int y) {
		// Draws "left:right" with digit sprite 0. Frame 10 (the colon) goes at x, the left ones
		// digit one step left, and its tens digit further left only when not 0. The right tens
		// digit, when not 0, goes one step right, with the ones digit after it. 12 and 5 read
		// "12:5".
		final int[] leftData = splitDigits(leftType);
		final short step = spriteTable[4];
		int xR = x;
		drawSprite(g, x, y, 0, 10);
		final int xL1 = x - step;
		drawSprite(g, xL1, y, 0, leftData[1]);
		if (leftData[0] != 0) {
			drawSprite(g, xL1 - step, y, 0, leftData[0]);
		}
		final int[] rightData = splitDigits(rightType);
		if (rightData[0] != 0) {
			xR = x + step;
			drawSprite(g, xR, y, 0, rightData[0]);
		}
		drawSprite(g, xR + step, y, 0, rightData[1]);
	}

	public final void drawMainScreen(Graphics g){//绘制游戏界面
		// The whole screen is cleared, then redrawn back to front: background, top line, side
		// panel, board, hover piece, figures, pieces, then runs and the message box.
		g.setColor(0);
		g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		drawGround(g,GameCanvas.screenHeight);
		if(scrollX < GameCanvas.screenWidth){
			scrollX++;
		} else if(scrollX > GameCanvas.screenWidth){
			scrollX = 0;
		}
		drawSprite(g,(GameCanvas.screenWidth/2)+10,scrollY,38, 0);
		final int topX=(GameCanvas.screenWidth-spriteTable[184])/2;
		drawSprite(g,0,0,42,0);
		drawSprite(g,(GameCanvas.screenWidth-spriteTable[424]),0,42,1);
		int sideX=(GameCanvas.screenWidth-spriteTable[184])/2 -27+offsets[0];
		int sideY=28+offsets[1];
		final int sy = 28+offsets[2];
		final short tileW = spriteTable[204], rowH = spriteTable[215];
		for (int nextX = 0; nextX < GameCanvas.screenWidth; nextX += tileW) {
			drawSprite(g, nextX, sy, 20, 0);
		}
		// Marks of sprite 21 are drawn every 20 pixels out from the centre in both directions
		// along the top line.
		for (int row = 0; row <= 0; ++row) {
			int count = 1;
			int x = GameCanvas.screenWidth / 2;
			while (x < GameCanvas.screenWidth) {
				drawSprite(g, GameCanvas.screenWidth / 2 + count * 20, sy + rowH * row, 21, 0);
				drawSprite(g, GameCanvas.screenWidth / 2 - count * 20, sy + rowH * row, 21, 0);
				x += 20;
				++count;
			}
		}
		for (int y = sideY; y < GameCanvas.screenHeight; y += spriteTable[175]) {
			drawSprite(g, sideX, y, 17, 0);
		}
		sideX=(GameCanvas.screenWidth-spriteTable[184])/2 -27;
		// Outside state 12, the panel shows the direction of the next turn (sprite 47) and the
		// moves left (sprite 48), but only when rotation is 0 or 1.
		if (canvas.state == 12) {
			drawSprite(g, sideX, sideY, 16, 1);
		} else {
			drawSprite(g, sideX, sideY, 16, 0);
			if(rotation == 1 || rotation == 0) {
				if (rotation == 1) {
					drawSprite(g, sideX, sideY, 47, 0);
				} else if (rotation == 0) {
					drawSprite(g, sideX, sideY, 47, 1);
				}
				drawSprite(g, sideX, sideY, 48, movesToTurn % 9);
			}
			drawSprite(g, sideX, sideY, 19, turnFrame);
		}
		drawSprite(g,topX,0,18, 0);
		drawSprite(g,topX,0,18, 1);
		// the board, which the * key shows or hides
		if(canvas.state != 12 && boardShown){
			drawSprite(g,((GameCanvas.screenWidth-spriteTable[184])/2) -27+offsets[0],28+offsets[1], 22, 0);
		}
		if(canvas.state == 11||canvas.state ==20||canvas.state ==26||canvas.state ==10){
			// currentSide must be 0 or 1 in these states, as it indexes counters.
			drawSprite(g,currentPos,pieceY,themeSprites[counters[currentSide][3]][3],pieceFrame);
		}
		GameCanvas.paintButtons(g);
		sideX=((GameCanvas.screenWidth-spriteTable[184])/2) -27+offsets[0];
		sideY=28+offsets[1]+slideOffset;
		// slideSpeed moves the panel. A negative value moves it up until it is clamped at
		// -(spriteTable[397]-1); a positive value moves it back until slideOffset returns to 0.
		// sideY was computed before this frame's move, so the clamp lags one frame.
		if(slideSpeed<0){
			if(sideY>-(spriteTable[397]-1)){
				slideOffset+=slideSpeed;
			} else {
				sideY=-(spriteTable[397]-1);
				slideSpeed=0;
			}
		} else if(slideSpeed>0){
			if(slideOffset<0){
				slideOffset+=slideSpeed;
			} else {
				slideOffset=0;
				slideSpeed=0;
			}
		}
		// The idle figure shows its slide animation while moved, then animation 11 while it runs.
		// Otherwise it waits idleTicks frames at rest; when the wait ends, animation 11 and sound
		// group 15 start.
		if(slideOffset!=0){
			drawSprite(g,sideX,sideY,animations[0][2],animations[0][3]);
		} else if(animations[1][0]!=-1){
			drawSprite(g,sideX,sideY,animations[1][2],animations[1][3]);
		} else if(idleTicks==0&&animations[1][0]==-1){
			idleTicks=(short) randomRange(300,500);
			drawSprite(g,sideX,sideY,40,0);
		} else if(idleTicks!=0){
			drawSprite(g,sideX,sideY,40,0);
			idleTicks--;
			if(idleTicks==0){
				setFrameState(animations[1],11);
				if(!canvas.paused){
					playSoundGroup(15);
				}
			}
		}
		for (int i = 0; i < 2; ++i) {
			int kind = counters[i][2];
			int px = bounds[i][0];
			int py = bounds[i][1];
			// The body of the side to play is animated with slot 10 while in play. In states 15
			// and 23 the winning side is animated instead.
			if (canvas.state != 15 && canvas.state != 23 || counters[i][6] != 1) {
				if (canvas.state == 12 || canvas.state == 24 || canvas.state == 15 || canvas.state == 23 || i != currentSide) {
					drawSprite(g, px, py, themeFigures[kind][0], 0);
				} else {
					drawSprite(g, px, py, themeFigures[kind][0], animations[10][3]);
				}
			} else {
				drawSprite(g, px, py, themeFigures[kind][0], animations[10][3]);
			}
			if (canvas.state == 25) {
				// A frame value of 100 in animations[6] or animations[7] falls back to frame 0.
				if (i == tauntSide && tauntSide == 0 && animations[6][3] != 100) {
					drawSprite(g, px, py, themeFigures[kind][0] - 1, animations[6][3]);
				} else if (i == tauntSide && tauntSide == 1 && animations[7][3] != 100) {
					drawSprite(g, px, py, themeFigures[kind][0] - 1, animations[7][3]);
				} else {
					drawSprite(g, px, py, themeFigures[kind][0] - 1, 0);
				}
			} else if (canvas.state == 15) {
				if (counters[i][6] == 1) {
					if (i == 0 && animations[6][3] != 100) {
						drawSprite(g, px, py, themeFigures[kind][0] - 1, animations[6][3]);
					} else if (i == 1 && animations[7][3] != 100) {
						drawSprite(g, px, py, themeFigures[kind][0] - 1, animations[7][3]);
					} else {
						drawSprite(g, px, py, themeFigures[kind][0] - 1, 0);
					}
				} else {
					drawSprite(g, px, py, themeFigures[kind][0] - 1, 0);
				}
			} else if (animations[themeFigures[kind][1]][0] != -1) {
				drawSprite(g, px, py, animations[themeFigures[kind][1]][2], animations[themeFigures[kind][1]][3]);
			} else if (counters[i][5] == 0 && animations[themeFigures[kind][1]][0] == -1) {
				counters[i][5] = (short) randomRange(30, 50);
				drawSprite(g, px, py, themeFigures[kind][0] - 1, 0);
			} else if (counters[i][5] != 0) {
				drawSprite(g, px, py, themeFigures[kind][0] - 1, 0);
				int counter = i;
				--counters[counter][5];
				if (counters[i][5] == 0) {
					setFrameState(animations[themeFigures[kind][1]], themeFigures[kind][2]);
				}
			}
		}
		// In state 13, pieces are drawn at their own positions, which move while falling;
		// just-landed pieces (10 and 20) are included.
		if (canvas.state == 13) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 7; i >= 0; i--) {
				for (int j = 0; j < 8; j++) {
					if (board[i][j][0] == 1 || board[i][j][0] == 1 + 9) {
						drawSprite(g, board[i][j][3], board[i][j][4], themeSprites[counters[0][3]][3], board[i][j][1]);
					} else if (board[i][j][0] == 2 || board[i][j][0] == 2 + 18) {
						drawSprite(g, board[i][j][3], board[i][j][4], themeSprites[counters[1][3]][3], board[i][j][1]);
					}
				}
			}
		} else if (canvas.state != 12 && canvas.state != 24) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					// Otherwise pieces are drawn on the grid, leaving run-marked pieces to the run
					// animation.
					if (board[i][j][0] == 1) {
						if (board[i][j][6] != -1) {
							drawSprite(g, boardX + j * cellSize, boardY + i * cellH, themeSprites[counters[0][3]][3], board[i][j][1]);
						}
					} else if (board[i][j][0] == 2 && board[i][j][6] != -1) {
						drawSprite(g, boardX + j * cellSize, boardY + i * cellH, themeSprites[counters[1][3]][3], board[i][j][1]);
					}
				}
			}
		} else if (canvas.state == 24) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			//每帧只把第一个棋子转为消失动画
			boolean converted = false;
			for (int k = 0; k < 8; k++) {
				for (int l = 0; l < 8; l++) {
					if (board[k][l][0] == 1) {
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, themeSprites[counters[0][3]][3], board[k][l][1]);
						if (!converted) {
							short fadeType1 = themeSprites[counters[0][3]][2];
							board[k][l][0] = (short)(100 + spriteTable[fadeType1 * 10 + 1]);
							board[k][l][1] = 0;
							converted = true;
						}
						continue;
					}
					if (board[k][l][0] == 2) {
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, themeSprites[counters[1][3]][3], board[k][l][1]);
						if (!converted) {
							short fadeType2 = themeSprites[counters[1][3]][2];
							board[k][l][0] = (short)(200 + spriteTable[fadeType2 * 10 + 1]);
							board[k][l][1] = 0;
							converted = true;
						}
						continue;
					}
					if (board[k][l][0] > 200) {
						board[k][l][0]--;
						board[k][l][1]++;
						if (board[k][l][0] == 200) {
							board[k][l][0] = 0;
							continue;
						}
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, themeSprites[counters[1][3]][2], board[k][l][1]);
						continue;
					}
					if (board[k][l][0] <= 100) {
						continue;
					}
					board[k][l][0]--;
					board[k][l][1]++;
					if (board[k][l][0] == 100) {
						board[k][l][0] = 0;
						continue;
					}
					drawSprite(g, boardX + l * cellSize, boardY + k * cellH, themeSprites[counters[0][3]][2], board[k][l][1]);
				}
			}
		}
		drawCornerIcon(g);
		if (canvas.state == 15 || canvas.state == 23) {
			// countdown counts down once a frame here and is reset to 4 once it goes below
			// zero.
			if(countdown<0) {
				countdown=4;
			}
			g.setClip(boardX,boardY,boardWidth+1,boardHeight+1);
			final int size = foundLines.size();
			// foundLines holds pairs of an Integer owner followed by its 8-entry trail, so its size
			// must be even. A trail entry with y 0 is not drawn, and its frame wraps at the
			// sprite's frame count.
			for (int i = 0; i < size; i+=2) {
				final int owner = (Integer)foundLines.elementAt(i);
				final short[][] trail = (short[][])foundLines.elementAt(i + 1);
				for (int l = 0; l < 8; ++l) {
					if (trail[l][1] != 0) {
						drawSprite(g, trail[l][0], trail[l][1], themeSprites[counters[owner][3]][0], trail[l][2]);
						if (trail[l][2] < spriteTable[themeSprites[counters[owner][3]][0] * 10 + 1] - 1) {
							++trail[l][2];
						} else {
							trail[l][2] = 0;
						}
					}
				}
			}
			--countdown;
			if(canvas.state == 15){
				drawBox(g, messageLines, 49, messageBox[0], messageBox[1], messageBox[2], messageBox[3], winner);
			}
		} else if(canvas.state == 25){
			drawBox(g, messageLines, 49, messageBox[0], messageBox[1], messageBox[2], messageBox[3], tauntSide);
		}
	}


    /**
     * Tens and ones: 12 gives {1, 2}.
     */
    private static int[] splitDigits(int value) {
        int[] digits = new int[2];
        digits[0] = value / 10;
        digits[1] = value % 10;
        return digits;
    }

	
/* </Интерфейс>*/	

/* <Работа с хранилищем>*/
	
	private int loadRecord(int id) {
		byte[] data;
		// Record 2 fills pairs and record 4 fills players; a missing record leaves them unchanged.
		// The result is always 0.
		if ((data = readRecord(id)) != null) {
			ByteArrayInputStream byteIn = null;
			DataInputStream in = null;
			try {
				byteIn = new ByteArrayInputStream(data);
				in = new DataInputStream(byteIn);
				
				switch (id) {
					case 2:
						readPairs(in);
						break;
					case 4:
						readPlayers(in);
						break;					
				}
			} catch (Exception e) {} 
		}
		return 0;
	}
	

	public final int saveRecord(int id) {
		// Serializes pairs (record 2) or players (record 4) and writes them. The result is always
		// 0, and recordStatus holds the write status.
		ByteArrayOutputStream byteOut = null;
		DataOutputStream out = null;
		try {
			byteOut = new ByteArrayOutputStream();
			out = new DataOutputStream(byteOut);
			
			switch (id) {
				case 2:
					writePairs(out);
					break;
				case 4:
					writePlayers(out);
					break;
			}
			writeRecord(id, byteOut.toByteArray());
		} catch (Exception e) {
		} finally {
			try {
				byteOut.close();
				out.close();
			} catch(Exception e) {}
		}
		return 0;
	}
	
	
	private static void writePairs(DataOutputStream out) throws IOException {
		// Writes all 24 ints, row by row, in the order readPairs expects.
		for (int i = 0; i < pairs.length; ++i)
			for (int j = 0; j < pairs[i].length; ++j)
					out.writeInt(pairs[i][j]);
	}


	private static void readPairs(DataInputStream in) {
		try {
			// The record must hold exactly 24 ints in the row order writePairs uses.
			pairs = new int[6][4];
			for (int i = 0; i < pairs.length; ++i)
				for (int j = 0; j < pairs[i].length; ++j)
					pairs[i][j] = in.readInt();			

		} catch (Exception e) {}
	}


	private static void writePlayers(DataOutputStream out) {
		// Only column 0 is stored, one int per row.
		try {
			for (int i = 0; i < players.length; ++i) {
				out.writeInt(players[i][0]);
			}
			
		} catch (Exception e) {}
	}


	private static void readPlayers(DataInputStream in) {
		try {
			// Column 1 of each row is left at 0.
			players = new int[4][2];
			for (int i = 0; i < players.length; ++i) {
				players[i][0] = in.readInt();			
			}

		} catch (Exception e) {}
	}


/*</Работа с хранилищем>*/	
	
/* <Рисование>*/	
	private static void drawLabel(Graphics graphics, String text, int x, int y, int width, int height, int anchor, int unused) {
		// Only text, position and anchor are used; every label is drawn in palette colour 35.
		graphics.setColor(GameCanvas.palette[35]);
		graphics.drawString(text, x, y, anchor);
	}


/*</Рисование>*/

	
	public final void scrollMessage() {
		messageArrows = -1;
		
		// Key 15 moves the window of shown lines up one line and key 20 down one, each within the
		// text. The arrow pressed flashes for 3 frames.
		if (GameCanvas.isKeyDown(15)) {
			if (messageBox[6] > 0) {
				--messageBox[6];
				--messageBox[7];
				changed = true;
				arrowFlash[0] = 3;
				arrowFlash[1] = 0;
			}
		
		} else if (GameCanvas.isKeyDown(20)) {
			if (messageBox[7] < messageBox[4]) {
				++messageBox[6];
				++messageBox[7];
				changed = true;
				arrowFlash[0] = 0;
				arrowFlash[1] = 3;
			}

		}
		
		// When the window holds all lines, messageArrows stays -1.
		if (messageBox[5] >= messageBox[4]) {
			return;
		}
		
		// The arrows show which way more lines remain: down at the top, up at the end, and both in
		// between.
		if (messageBox[6] == 0) {
			messageArrows = 1;

		} else if (messageBox[6] > 0 && messageBox[7] < messageBox[4]) {
			messageArrows = 2;

		} else if (messageBox[7] == messageBox[4]) {
			messageArrows = 0;
		}
	}

	
	public static void layoutText(String text, int outline, int height, int topY) {
		if (text == null)
			return;
		
		 // A new layout clears any arrow flash left from the last message.
		 arrowFlash[0] = 0;
		 arrowFlash[1] = 0;
		
		 messageBox = null;
		messageBox = new int[8];
		// Usable width is rounded down to a multiple of spriteTable[494]; a 176-pixel screen
		// with a step of 10 gives 170.
		messageBox[2] = (GameCanvas.screenWidth - 6) / spriteTable[494] * spriteTable[494]; // maxRight: ширина читабельной части экрана
		messageBox[0] = 3;
		
		String textCopy = text;
		// Lines leave room for the scroll arrows (sprite 51's width) plus 6 pixels.
		messageLines = wrapText(text, GameCanvas.fonts[3], messageBox[2] - spriteTable[514] - 4 - 2);
		// Text height is rounded up to the next step of spriteTable[495], adding a full step
		// even when exact: 3 lines of a 14-pixel font need 50, which becomes 60 with a step of 10.
		messageBox[3] = (((messageLines.length * (GameCanvas.fonts[3].getHeight() + 2) + 2) / spriteTable[495]) + 1) * spriteTable[495];		
		
		// The box is capped at two thirds of the height left after spriteTable[167] and [15],
		// rounded down to the same step.
		if (messageBox[3] > (((GameCanvas.screenHeight - spriteTable[167] - 2 - spriteTable[15]) / 3) << 1) / spriteTable[495] * spriteTable[495]) {
			messageBox[3] = (((GameCanvas.screenHeight - spriteTable[167] - 2 - spriteTable[15]) / 3) << 1) / spriteTable[495] * spriteTable[495];			
		}
		
		if (GameCanvas.screenHeight > (((GameCanvas.screenHeight - spriteTable[167] - 2 - spriteTable[15]) / 3) << 1) / spriteTable[495] * spriteTable[495]) {
			// The box's bottom is placed at topY plus sprite 23's y offset, with the box growing
			// upward.
			messageBox[1] = (topY - -spriteTable[237]) - messageBox[3];
		
		} else {
			messageBox[1] = topY;
		}
				
		// messageBox holds left, top, width, height, total lines, lines that fit, first shown line
		// and the exclusive end of the shown window, in that order.
		int lineCount = (messageBox[3] - 2) / (GameCanvas.fonts[3].getHeight() + 2);
		messageBox[4] = messageLines.length; 
		messageBox[5] = lineCount; 
		
		messageBox[6] = 0;
		
		if (messageBox[4] < messageBox[5]) {
			messageBox[7] = messageBox[4];
		
		} else {
			messageBox[7] = messageBox[5];
		
		}
		
	}
 

/* <Меню>*/

private static void fillList(int index, int newSize) {
        if (index < 0 || index >= screenItems.length) {
            return;
        }

        int[] entry = screenItems[index];
        // Head rows are copied unchanged; their count is the logo row's value (2 on screens 22 and
        // 23).
        int headGroups = entry[3];
        int fillStart = 0;
        int skipRow = 0;

        int fixedLength = 0;
        int action = 0;
        int slotCount = newSize;
        int extraRow = 0;

        if (index == 22) {
            // Every theme is marked free again before the list is rebuilt.
            freeThemes();
            fillStart = headGroups << 2;
            action = 36;
            fixedLength = 16;
            skipRow = -1;
        } else if (index == 23) {
            extraRow = 1;
            fillStart = (headGroups + extraRow) << 2;
            action = 37;
            fixedLength = 20;
            skipRow = playerRow;
            slotCount--;
            // opponents is cleared before the size check below, so a rejected size still leaves it
            // empty.
            for (int i = 0; i < opponents.length; ++i) {
                opponents[i][0] = -1;
            }
        }

        if (slotCount < 0 || slotCount > 4) {
            return;
        }

        int[] updated = new int[fixedLength + (slotCount << 2)];
        System.arraycopy(entry, 0, updated, 0, headGroups << 2);
        // The last two rows, the delete key and the back key, are copied after the filled rows.
        // Three players on screen 22 give 28 ints: logo, heading, three names, then the two keys.
        System.arraycopy(entry, entry.length - 8, updated, (slotCount + 2 + extraRow) << 2, 8);
        if (index == 23) {
            updated[(headGroups << 2) + 0] = computerName;
            updated[(headGroups << 2) + 1] = action;
            updated[(headGroups << 2) + 2] = 101;
            updated[(headGroups << 2) + 3] = 0;
        }

        int write = 0;
        int rowValue = extraRow;
        // For index 23 this walks newSize slots of players and skips playerRow, so newSize - 1
        // groups are written after the extra computerName group, numbered from 1.
        for (int i = 0; i < (slotCount + extraRow); ++i) {
            if (i == skipRow) {
                continue;
            }
            // Each name row shows the packed name and runs action 36 or 37, with its players index
            // as the value, which the selection actions read.
            updated[fillStart + (write << 2)] = players[i][0];
            updated[(fillStart + (write << 2)) + 1] = action;
            updated[(fillStart + (write << 2)) + 2] = 101;
            updated[(fillStart + (write << 2)) + 3] = rowValue;
            ++rowValue;
            ++write;
        }

        if (index == 23) {
            for (int i = 0; i < (slotCount + extraRow); ++i) {
                // opponents is rebuilt from the first int of each group, starting at the computerName
                // group, so opponents[0] is always computerName.
                opponents[i][0] = updated[(headGroups + i) << 2];
            }
            // The delete key's icon becomes -1 when the computer is the only opponent, so that key
            // shows no icon.
            if (countUsed(opponents) == 1) {
                updated[(updated.length - 8) + 3] = -1;
            } else {
                updated[(updated.length - 8) + 3] = 3;
            }
        }

        screenItems[index] = updated;
    }

	
/* </Меню>*/

/* <Игровой код> */	
	
	/*
	 * Удаляет слот из переданного массива 
	 * */
	private static int[][] removeRow(int removeIndex, int[][] sourceGrid) {
		// копируем массив, который хотим обновить
		int[][] currentGrid = new int[sourceGrid.length][2];
		// Rows are copied by reference, so the result shares the row arrays of sourceGrid.
		System.arraycopy(sourceGrid, 0, currentGrid, 0, sourceGrid.length);

		// создаём новый, чтобы перенести в него все кроме удаляемого слота
		int[][] updatedGrid = new int[currentGrid.length][2];
		
		if (removeIndex == 0) {
			System.arraycopy(currentGrid, 1, updatedGrid, 0, currentGrid.length - 1);
			
		} else if (removeIndex == currentGrid.length) {
			System.arraycopy(currentGrid, 0, updatedGrid, 0, currentGrid.length - 1);
			
		} else {
			System.arraycopy(currentGrid, 0, updatedGrid, 0, removeIndex);
			System.arraycopy(currentGrid, removeIndex + 1, updatedGrid, removeIndex, currentGrid.length - (removeIndex + 1));
			
		}
		// The last slot keeps the freshly allocated row, so only that row gets the free mark -1.
		updatedGrid[currentGrid.length - 1][0] = -1;
		return updatedGrid;
	}

	
	private static void removePairsOf(int key) {
		if (pairs == null) {
			return;
		}
		int[][] original = new int[6][4];
		// Rows are shared with pairs, so the -1 marks below also land in the rows of pairs; pairs is
		// replaced before compaction anyway. original has six rows, so pairs must not have more.
		System.arraycopy(pairs, 0, original, 0, pairs.length);

		for (int r = 0; r < pairs.length; ++r) {
			if (pairs[r][0] == key || pairs[r][2] == key) {
				for (int c = 0; c < original[r].length; ++c) {
					original[r][c] = -1;
				}
			}
		}

		pairs = null;
		clearPairs();

		// Surviving rows are packed to the top of the fresh table in their old order, and the rows
		// after them stay -1.
		int target = 0;
		for (int r = 0; r < original.length; ++r) {
			if (original[r][0] != -1) {
				for (int c = 0; c < original[r].length; ++c) {
					pairs[target][c] = original[r][c];
				}
				++target;
			}
		}
	}


	private static void clearWeakestPair() {
		// Picks the row with the lowest sum of both scores. A free row sums to -2, so it is chosen
		// before any used row.
		int best = Integer.MAX_VALUE;
		int bestRow = -1;
		for (int r = 0; r < pairs.length; ++r) {
			if (best > (pairs[r][1] + pairs[r][3])) {
				best = (pairs[r][1] + pairs[r][3]);
				bestRow = r;
			}
		}
		
		if (bestRow >= 0) {
			for (int c = 0; c < pairs[bestRow].length; ++c) {
				pairs[bestRow][c] = -1;
			}
		}
	}

	
	
	public final void savePair() {
		if (pairRow < 0) {
			// Row 0 is used when no pair row has been chosen.
			pairRow = 0;
		} 

		pairs[pairRow][0] = counters[0][7];
		pairs[pairRow][1] = counters[0][8];
		pairs[pairRow][2] = counters[1][7];
		pairs[pairRow][3] = counters[1][8];
	}

	
	
	/*
	 * Возвращает false, если пары нет в grid и свободного слота не осталось
	 * */
	public final boolean findOrAddPair(boolean addIfMissing) {
		// Scores start at 0. A stored pair matches in either order, and its scores are given back
		// to the side each belongs to.
		counters[0][8] = 0;
		counters[1][8] = 0;
		boolean rows = false;
		boolean found = false;
		if (pairs == null) {
			clearPairs();
		}
		
		for (int i = 0; i < pairs.length; ++i) {
			if (counters[0][7] == pairs[i][0] && counters[1][7] == pairs[i][2]) {
				counters[0][8] = pairs[i][1];
				counters[1][8] = pairs[i][3];
				found = true;
				rows = true;
				pairRow = i;
				break;
			} else if (counters[1][7] == pairs[i][0] && counters[0][7] == pairs[i][2]) {
				counters[1][8] = pairs[i][1];
				counters[0][8] = pairs[i][3];
				found = true;
				rows = true;
				pairRow = i;
				break;
			}
		}
				
		// Without a match, the first free row is taken. With addIfMissing a new row with zero
		// scores is written. The result is true when a free row exists even if nothing was added,
		// and false when the table is full.
		if (!found) {
			int index = 0;
			int j = pairs.length + 1;
			for (int i = 0; i < pairs.length; ++i) {
				if (pairs[i][0] == -1) {
					j = i;
					break;
				}
			}
			index = j;
			if (index < pairs.length) {
				
				
				if (addIfMissing) {
					pairs[index][0] = counters[0][7];
					pairs[index][1] = 0;
					pairs[index][2] = counters[1][7];
					pairs[index][3] = 0;
					pairRow = index;
				}
				rows = true;
			} 
			
		}
		
		return rows;
	}

	
	
	private static byte wrapIndex(byte index) {
		// Negative values give 3 and others give index % 4: -1 becomes 3 and 5 becomes 1.
		byte result = (index < 0) ? (byte) (4 - 1) : (byte) (index % 4);
		result = (byte) (result % 4);
		if (result < 0) {
			result = (byte) -result;
		}
		return result;
	}


	
	public final void handleThemeChoice() {
		// Keys 65 and 70 step through the themes and restart theme music group 10 + theme, unless
		// sound is off.
		if (GameCanvas.isKeyDown(65)) {
			currentTheme = wrapIndex(--currentTheme);
			colorIndex[0] = 3;
			colorIndex[1] = 0;
			if (!isFlagSet(0)) {
				stopAllSounds();
				playSoundGroup(10+currentTheme);     
			}
		}

		if (GameCanvas.isKeyDown(70)) {
			currentTheme = wrapIndex(++currentTheme);
			colorIndex[0] = 0;
			colorIndex[1] = 3;
			if (!isFlagSet(0)) {
				stopAllSounds();
				playSoundGroup(10+currentTheme);     
			}
		}

		// Keys 75 or 80 confirm, but only for a theme the player has not taken.
		if ((GameCanvas.isKeyDown(75) || GameCanvas.isKeyDown(80)) && themes[currentTheme][1] == 0) {
			int value = 0;			
			if (nameLetters != null) {
				value = nameLetters[0] + (nameLetters[1] << 8) + (nameLetters[2] << 16);
			}
			int size = 0;
			if (currentScreen == 30) {					
				if (nameLetters != null) {
					// A new name goes into the first free row, which is at countUsed when used
					// rows are packed at the front.
					size = countUsed(players);
					
					players[size][0] = value;
					
					counters[0][7] = players[size][0];
					counters[0][1] = (short)size;
					
					nameLetters = null;
				}
				counters[0][2] = (short)currentTheme;
				counters[0][3] = counters[0][2];
				// -1 marks this theme taken until freeThemes clears it.
				themes[currentTheme][1] = -1;		
				navStack.removeAllElements();
				
				enterScreen(21);
				// The opponent's theme screen starts on the next theme, since the player's theme
				// is now taken.
				currentTheme = wrapIndex((byte)(currentTheme+1));	
				
				instance.saveRecord(4);
			
			} else {
				if (nameLetters != null) {
					size = countUsed(opponents);
					opponents[size][0] = value;
					counters[1][7] = opponents[size][0];
					counters[1][1] = (short)size;
					
					int othersize = countUsed(players);
					// A new opponent name is also added to the players list, so it can be chosen
					// later as a player.
					players[othersize][0] = value;
					nameLetters = null;					
					instance.saveRecord(4);
				}
				
				counters[1][2] = (short)currentTheme;
				counters[1][3] = counters[1][2];
				
				// The pair is only looked up here. A full table opens screen 28, which can free a
				// row; otherwise the game-mode screen 19 opens.
				if (!findOrAddPair(false)) {
					navStack.push(new Integer(currentScreen));
					navStack.push(new Integer(selectedRow));
					navStack.push(new Integer(cursorY));
					enterScreen(28);					
					
				} else {
					enterScreen(19);
				}
			}				
		}	
	}

	
	
	public final void handleNameInput() {
		// Keys 65 and 70 move between the three letters; 55 and 60 change the letter, wrapping 25
		// to 0 and 0 to 25.
		if (GameCanvas.isKeyDown(65)) {
			if (letterIndex > 0) {
				--letterIndex;
			}
		}
		if (GameCanvas.isKeyDown(70)) {
			if (letterIndex < 2) {
				++letterIndex;
			}		
		} 
		
		// letterIndex stays between 0 and 2, and nameLetters must already exist from startName.
		if (GameCanvas.isKeyDown(55)) {
			if (letterIndex < 3) {
				nameLetters[letterIndex] = (short) ((nameLetters[letterIndex] + 1) % 26);
			}
		} 
		if (GameCanvas.isKeyDown(60)) {
			if (letterIndex < 3) {
				nameLetters[letterIndex] = (short) ((nameLetters[letterIndex] + 26 - 1) % 26);
			}
		} 
		
		if (GameCanvas.isKeyDown(75) || GameCanvas.isKeyDown(80)) {
			// Key 75 moves on to the next letter until the last one; key 80 confirms at once.
			if (letterIndex < 2 && !GameCanvas.isKeyDown(80)) {
				++letterIndex;
				return;
			}
			boolean rows = false;
			// Letters are packed one per byte, as players stores them.
			int value = nameLetters[0] + (nameLetters[1] << 8) + (nameLetters[2] << 16);
    		int size = 0;
			for (int[] row : players) {
				if (row[0] == value) {
					rows = true;
				}
			}
			// A name already in players leads to screen 10 instead of a new entry.
			if (!rows) {
				if (!isFlagSet(0)) {
					stopAllSounds();
					playSoundGroup(10+currentTheme);     
				}
				if (currentScreen == 24) {	
					size = countUsed(players);
					playerRow = (byte) size;
					chosenRows[0] = (byte) size;
					navStack.push(new Integer(currentScreen));
					navStack.push(new Integer(selectedRow));
					navStack.push(new Integer(cursorY));					
					enterScreen(30);
					
				} else if (currentScreen == 25) {		
					size = countUsed(opponents);
					chosenRows[1] = (byte) size;
					navStack.push(new Integer(currentScreen));
					navStack.push(new Integer(selectedRow));
					navStack.push(new Integer(cursorY));
					enterScreen(31);				
				} 	
			
			} else
				enterScreen(10);		
			
		}	
	}

	
		
	private static int[] startName() {
		// Starts a fresh name at letter 0 with three letters of value 0.
		letterIndex = 0;
		nameLetters = new int[3];
		nameLetters[0] = 0;
		nameLetters[1] = 0;
		nameLetters[2] = 0;
		return nameLetters;
	}

	
	private static void freeThemes() {
		// Every theme becomes free again, with [0] holding its own index.
		for (int i = 0; i < themes.length; ++i) {
			themes[i][0] = i;
			themes[i][1] = 0;
		}
	}

	
		
	public static void initGame() {	
		chosenRows[0] = -1;
		chosenRows[1] = -1;
		
		// A saved record replaces players; without one players starts empty and is filled with -1
		// below.
		if (recordStoreExists(4)) {
			instance.loadRecord(4);
			
		} else			
			players = new int[4][2];
		
		// computerName depends on germanLocale, which loadLocale sets.
		if (GameCanvas.germanLocale) {
			computerName = 526848;
		} else {
			computerName = 524288;
		}
		
		themes = new int[4][2];
		opponents = new int[4][2];

		currentTheme = 0;
	
		freeThemes();
		
		// Without a saved record the player list is cleared. Opponents are always cleared, to be
		// rebuilt by fillList.
		for (int i = 0; i < opponents.length; ++i) {
			if (!recordStoreExists(4)) {
				players[i][0] = -1;
			}
			opponents[i][0] = -1;
		}
		
	}

	
/*</Игровой код> */	

/* <Обработка объектов массива> */	 
    private static int countUsed(int[][] array) {
        // Rows whose column 0 is not -1 count as used.
        int count = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] != -1) {
                ++count;
            }
        }
        return count;
    }


    private static int findFreeIndex(int[][] array) {
        // Index of the first free row, or -1 when all are used.
        int free = -1;
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] == -1) {
                free = i;
                break;
            }
        }
        return free;
    }
	
    
    private static int countPairs() {
    	// Counts filled rows of the score table; a null table counts as 0.
    	int filled = 0;
		if (pairs != null) {
			for (int i = 0; i < pairs.length; ++i) {
				if (pairs[i][0] != -1) {
					++filled;
				}
			}
		}
		return filled;
	}

	
	
	private static void clearPairs() {
		pairs = new int[6][4];
		for (int i = 0; i < pairs.length; ++i) {
			for (int j = 0; j < pairs[i].length; ++j) {
				pairs[i][j] = -1;
			}
		}
	}

	
	private static boolean isPlayable(int col, short[] counts) {
		// A column can take a piece while its next cell is below 151 and is not a cut top corner:
		// 129 and 136 in padded row 9, and 143, 144, 149 and 150 in row 10.
		if (counts[col] < 151 && counts[col] != 129 && counts[col] != 143 && counts[col] != 144 && counts[col] != 136 && counts[col] != 149 && counts[col] != 150) {
			return true;
		}
		return false;
	}

	
	private static int markAndAdvance(short token, int col, short[] state, short[] counts) {
		// Writes the token unless the cell is a wall, then moves the column top up one row. The
		// cell index is returned so the caller can undo the move.
		int idx = counts[col];
		if (state[idx] != 99) {
			state[idx] = token;
		}
		counts[col] += 14;
		return idx;
	}

	
	
	private int chooseMove(int depth, short token, int[] choice, int depthLimit, short[] state, short[] counts) {
		// bestScore ends as 1 when a winning column is found, 0 for a column that neither wins nor
		// lets the reply win, and -1 when only losing or no columns exist.
		int bestScore = -1;
		
		
		int colList[] = new int[1];
		int resList[] = new int[1];
		int bestValue = -1;
		try {
			choice[0] = -1;
			--depthLimit;
			resList[0] = 0;
			
		} catch (Exception e) {}
		
		for (int col = 3; col < 11; ++col) {
			// Columns are tried in padded numbering 3..10. They must be playable on boardCells and
			// show an empty cell on the 8x8 board.
			if (!isPlayable(col, counts) || !isColumnFree(col - 3)) {
				continue;
			} 
			
			// The first playable column is the default, so some move is chosen whenever any column
			// can take a piece.
			if (choice[0] == -1) choice[0] = col;

			// col may be pushed past the loop end below, so the marked column is kept for the undo
			int markedCol = col;
			int idx = markAndAdvance(token, col, state, counts);
			// A piece placed above cell 137, in the top rows, caps the remaining depth at 2.
			if (idx > 137) {
				if (depthLimit > 2) {
					depthLimit = 2;
				}
			}
			
			try {
				// If evaluate throws, lastResult keeps the value from the previous call.
				lastResult = evaluate(depth, idx, resList, state, counts);
			} catch (Exception e) {}
			switch (lastResult) {
				case -1:
					try {
						if (bestScore == -1) {
							// A full board is a fallback and ends the loop by setting col past the
							// last column; a later column cannot improve on it.
							choice[0] = col;
							bestScore = 0;
							col = 11;
						}
					} catch (Exception e) {}
					break;
					
				case 1:
					try {
						// A winning column is taken at once and ends the loop.
						choice[0] = col;
						bestScore = 1;
						col = 11;
					} catch (Exception e) {}
					break;
				
				default:
					if (depthLimit > 0) {
						// The reply is searched for the other token. Its result says whether the
						// opponent then wins (1), stays level (0) or loses (-1); resList[0] still
						// holds this move's own score.
						int nextOutcome = chooseMove(depth, (short)(token == 1 ? 2 : 1), colList, depthLimit, state, counts);
						switch (nextOutcome) {
							case 1:
								try {
									if (bestScore == -1 && resList[0] > bestValue) {
										choice[0] = col;
										bestValue = resList[0];
									}
								} catch (Exception e) {}
								break;
							
							case 0:
								try {
									if (bestScore == -1 || (bestScore == 0 && resList[0] > bestValue)) {
										choice[0] = col;
										bestScore = 0;
										bestValue = resList[0];
									}
								} catch (Exception e) {}
								break;
								
							case -1:
								try {
									if (bestScore != 1 || resList[0] > bestValue) {
										choice[0] = col;
										bestScore = 1;
										bestValue = resList[0];
									}
								} catch (Exception e) {}
								break;
						}
					} else {
						try {
							if (bestScore == -1 && resList[0] > bestValue) {
								choice[0] = col;
								bestScore = 0;
								bestValue = resList[0];
							}
						} catch (Exception e) {}
					}

					break;
			}
			
			try {
		        // The trial move is undone, so state and counts are back as they were for the next
		        // column.
		        if (state[idx] != 99) 
		        	state[idx] = 0;
		        
				counts[markedCol] -= 14;
				
			} catch (Exception e) {}
		}
		
		return bestScore;
	}

	
	private static short[] resetColumnTops(short[] buffer) {
		for (int k = 0; k < buffer.length; ++k) {
			// Each column's next free cell starts in padded row 3 (42 + column). The outer play
			// columns start higher, above their cut corners: column 3 at 73 (row 5), 4 at 60, 9 at
			// 65 and 10 at 80.
			buffer[k] = (short) (k + 42);
		}
		buffer[3] = 73;
		buffer[4] = 60;
		buffer[9] = 65;
		buffer[10] = 80;
		return buffer;
	}


    // Scores the lines through the given cell in all four directions; returns 1 on a win, -1 when the board is full.
    private static int evaluate(int range, int index, int[] scores, short[] board, short[] heights) {
        short player = board[index];
        int rowRun = 1;
        int risingRun = 1;
        int rowSpace = 0;
        int risingSpace = 0;
        int fallingRun = 1;
        int columnRun = 1;
        int fallingSpace = 0;
        int columnSpace = 0;
        int right = index;
        int left = index;
        int upLeft = index;
        int up = index;
        int downRight = index;
        int down = index;
        int upRight = index;
        int downLeft = index;
        int rightOpen = 1;
        int leftOpen = 1;
        int rightInRun = 1;
        int leftInRun = 1;
        int upRightInRun = 1;
        int downLeftInRun = 1;
        int upRightOpen = 1;
        int downLeftOpen = 1;
        int upLeftOpen = 1;
        int downRightOpen = 1;
        int upLeftInRun = 1;
        int downRightInRun = 1;
        int upInRun = 1;
        int downInRun = 1;
        int upOpen = 1;
        int downOpen = 1;
        int k = range;
        // Each direction is walked up to 3 steps, enough to see a run of four through the cell.
        if (range >= 4) {
            k = 3;
        }
        if (player != 0 && player != 99) {
            int opp = board[index] == 1 ? 2 : 1;
            // For each of the eight directions, the contiguous own pieces add to the run. After
            // the first empty cell, further empty or own cells add to the space until an opponent
            // piece or a wall ends that direction. Steps are ±1 along the row, ±14 along the
            // column, ±15 and ±13 along the diagonals.
            for (int i = 1; i < k + 1; i++) {
                if (rightOpen != 0) {
                    try {
                        right++;
                        short cell = board[right];
                        if (cell != 99) {
                            if (rightInRun != 0) {
                                if (cell == player) {
                                    rowRun++;
                                } else {
                                    rightInRun = 0;
                                    if (cell == 0) {
                                        rowSpace++;
                                    } else {
                                        rightOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                rightOpen = 0;
                            } else {
                                rowSpace++;
                            }
                        } else {
                            rightOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (leftOpen != 0) {
                    try {
                        left--;
                        short cell = board[left];
                        if (cell != 99) {
                            if (leftInRun != 0) {
                                if (cell == player) {
                                    rowRun++;
                                } else {
                                    leftInRun = 0;
                                    if (cell == 0) {
                                        rowSpace++;
                                    } else {
                                        leftOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                leftOpen = 0;
                            } else {
                                rowSpace++;
                            }
                        } else {
                            leftOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (upRightOpen != 0) {
                    try {
                        upRight += 15;
                        short cell = board[upRight];
                        if (cell != 99) {
                            if (upRightInRun != 0) {
                                if (cell == player) {
                                    risingRun++;
                                } else {
                                    upRightInRun = 0;
                                    if (cell == 0) {
                                        risingSpace++;
                                    } else {
                                        upRightOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                upRightOpen = 0;
                            } else {
                                risingSpace++;
                            }
                        } else {
                            upRightOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (downLeftOpen != 0) {
                    try {
                        downLeft -= 15;
                        short cell = board[downLeft];
                        if (cell != 99) {
                            if (downLeftInRun != 0) {
                                if (cell == player) {
                                    risingRun++;
                                } else {
                                    downLeftInRun = 0;
                                    if (cell == 0) {
                                        risingSpace++;
                                    } else {
                                        downLeftOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                downLeftOpen = 0;
                            } else {
                                risingSpace++;
                            }
                        } else {
                            downLeftOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (upLeftOpen != 0) {
                    try {
                        upLeft += 13;
                        short cell = board[upLeft];
                        if (cell != 99) {
                            if (upLeftInRun != 0) {
                                if (cell == player) {
                                    fallingRun++;
                                } else {
                                    upLeftInRun = 0;
                                    if (cell == 0) {
                                        fallingSpace++;
                                    } else {
                                        upLeftOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                upLeftOpen = 0;
                            } else {
                                fallingSpace++;
                            }
                        } else {
                            upLeftOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (downRightOpen != 0) {
                    try {
                        downRight -= 13;
                        short cell = board[downRight];
                        if (cell != 99) {
                            if (downRightInRun != 0) {
                                if (cell == player) {
                                    fallingRun++;
                                } else {
                                    downRightInRun = 0;
                                    if (cell == 0) {
                                        fallingSpace++;
                                    } else {
                                        downRightOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                downRightOpen = 0;
                            } else {
                                fallingSpace++;
                            }
                        } else {
                            downRightOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (upOpen != 0) {
                    try {
                        up += 14;
                        short cell = board[up];
                        if (cell != 99) {
                            if (upInRun != 0) {
                                if (cell == player) {
                                    columnRun++;
                                } else {
                                    upInRun = 0;
                                    if (cell == 0) {
                                        columnSpace++;
                                    } else {
                                        upOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                upOpen = 0;
                            } else {
                                columnSpace++;
                            }
                        } else {
                            upOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (downOpen != 0) {
                    try {
                        down -= 14;
                        short cell = board[down];
                        if (cell != 99) {
                            if (downInRun != 0) {
                                if (cell == player) {
                                    columnRun++;
                                } else {
                                    downInRun = 0;
                                    if (cell == 0) {
                                        columnSpace++;
                                    } else {
                                        downOpen = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                downOpen = 0;
                            } else {
                                columnSpace++;
                            }
                        } else {
                            downOpen = 0;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Each line scores its space plus 8 per extra piece in its run, but only when run and
            // space together exceed 3 cells. A run of 3 with 2 spaces gives 2 + 16 = 18.
            scores[0] = 0;
            if (rowSpace + rowRun > k) {
                scores[0] = rowSpace + ((rowRun - 1) << 3);
            }
            if (risingSpace + risingRun > k) {
                scores[0] += risingSpace + ((risingRun - 1) << 3);
            }
            if (fallingSpace + fallingRun > k) {
                scores[0] += fallingSpace + ((fallingRun - 1) << 3);
            }
            if (columnSpace + columnRun > k) {
                scores[0] += columnSpace + ((columnRun - 1) << 3);
            }
            // A run of more than 3, four in a line, is a win.
            if (rowRun > k || risingRun > k || fallingRun > k || columnRun > k) {
                return 1;
            }
            // -1 only when every column top is at 196 or more.
            for (int col = 3; col < 3 + 8; col++) {
                if (heights[col] < 196) {
                    return 0;
                }
            }
            return -1;
        }
        return 0;
    }


    public final int playMove(short player, int column, short[] board, short[] heights) {
        int cell = -1;
        // Board columns 0..7 are the padded columns 3..10. An out-of-range or full column returns
        // -1 and changes nothing.
        if (column >= 0 && column < 8 ? isPlayable(column + 3, heights) : false) {
            cell = markAndAdvance(player, column + 3, board, heights);
        }
        return cell;
    }


    private int searchBestColumn(int depth, short player, int[] outBest, int depthLimit, short[] board, short[] heights) {
        int score1 = 0;
        try {
            // A failing chooseMove leaves score 0, but the 3 is still subtracted from outBest below.
            score1 = chooseMove(3, player, outBest, depthLimit, board, heights);
        } catch (Exception e) {
        }
        // the search works on padded column indices
        outBest[0] -= 3;
        return score1;
    }


    /**
     * Picks player 2's column, plays it on the shared boardCells and returns its x position on screen.
     */
    public final short computeMove() {
        // Lets the hover thread run before the search starts.
        if (canvas.computerThread != null) {
            Thread.yield();
        }
        int move = 0;
        int[] idx1 = new int[1];
        int[] idx2 = new int[1];
        int fallbackColumn = 0;
        int[] res = new int[2];
        try {
            // Outside mode 0, the column of the computer's last piece is kept as a fallback while
            // it can still take a piece.
            if (gameMode != 0 && isPlayable(placedCell % 14, columnTops)) {
                fallbackColumn = placedCell % 14 - 3;
            }
        } catch (Exception e) {
        }
        boolean useAI = true;
        try {
            // In mode 0 with computerLevel 2 or 3, the first 8 moves always search. After that,
            // computerLevel 2 searches on 71..99 out of 100 and computerLevel 3 on 5..99. computerLevel 0
            // and 1 never search, and 4 or more always do.
            if (computerLevel < 4 && gameMode == 0) {
                if ((computerLevel == 2 && moveCount < 8) || (computerLevel == 3 && moveCount < 8)) {
                    useAI = true;
                } else {
                    int r100 = randomBelow(100);
                    boolean pick = false;
                    if (computerLevel == 2) {
                        if (r100 > 70) pick = true;
                    } else if (computerLevel == 3) {
                        if (r100 > 4) pick = true;
                    }
                    useAI = pick;
                }
            }
        } catch (Exception e) {
        }

        try {
            if (useAI) {
                try {
                    // A depth-1 search for player 1 finds whether player 1 could win with the next
                    // piece. A second search, at computerLevel depth, looks for the computer's own
                    // move.
                    res[0] = searchBestColumn(3, (short) 1, idx1, 1, boardCells, columnTops);
                } catch (Exception e) {
                }
                try {
                    res[1] = searchBestColumn(3, (short) 2, idx2, computerLevel, boardCells, columnTops);
                } catch (Exception e) {
                }
                // When player 1 could win and the computer cannot, player 1's winning column is
                // taken to block it. When every own column loses, a search of depth 2 runs
                // instead.
                if (res[1] != 1 && res[0] == 1) {
                    bestMoves = idx1;
                } else if (res[1] == -1) {
                    try {
                        res[0] = searchBestColumn(3, (short) 2, bestMoves, 2, boardCells, columnTops);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        res[0] = res[1];
                        bestMoves = idx2;
                    } catch (Exception e) {
                    }
                }
            } else {
                // Without a full search, a depth-1 search is run for one side chosen at random,
                // which finds a win or a block.
                if (randomRange(0, 1) == 0) {
                    try {
                        res[1] = searchBestColumn(3, (short) 2, idx2, 1, boardCells, columnTops);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        res[1] = searchBestColumn(3, (short) 1, idx2, 1, boardCells, columnTops);
                    } catch (Exception e) {
                    }
                }
                bestMoves = idx2;
            }
        } catch (Exception e) {
        }

        try {
            if (gameMode != 0) {
                // In modes 1 and 2, when neither side has an immediate win, the computer looks for
                // a column whose next cell is in the row of its last piece. It takes it only if
                // that row has no piece of player 2; otherwise it randomly uses the fallback or
                // the searched move.
                if (res[0] != 1 && res[1] == 0) {
                    int placed = placedCell;
                    short rowColumn = -1;
                    int row = placed / 14;
                    for (int i = 0; i < 8; ++i) {
                        // columnTops / 14 is the row of the next free cell in that column, and
                        // placed / 14 is the row of the last piece.
                        if (columnTops[i + 3] / 14 == placed / 14 && isPlayable(i + 3, columnTops)) {
                            rowColumn = (short) i;
                            break;
                        }
                    }
                    if (rowColumn >= 0) {
                        for (int i = 0; i < 8; ++i) {
                            if (boardCells[row * 14 + 3 + i] == 2) {
                                rowColumn = -1;
                                break;
                            }
                        }
                    }
                    if (rowColumn >= 0) {
                        move = rowColumn;
                    } else if (randomRange(0, 1) == 0 && isPlayable(fallbackColumn + 3, columnTops)) {
                        move = fallbackColumn;
                    } else {
                        move = bestMoves[0];
                    }
                } else {
                    move = bestMoves[0];
                }

                // A move that is not the searched one is first simulated with the board rotated,
                // on copies, so the shared boardCells stays untouched.
                if (move != bestMoves[0]) {
                    int startCol = move + 3;
                    short[] boardCopy = new short[196];
                    short[] heightsCopy = new short[14];
                    System.arraycopy(boardCells, 0, boardCopy, 0, boardCopy.length);
                    System.arraycopy(columnTops, 0, heightsCopy, 0, heightsCopy.length);

                    markAndAdvance((short) 2, startCol, boardCopy, heightsCopy);
                    for (int r = 0; r < 8; ++r) {
                        for (int c = 0; c < 8; ++c) {
                            // Board row r, column c is padded cell 14 * (7 - r) + 45 + c, so board
                            // row 0 lies in padded row 10.
                            gridBuffer[r][c][0] = boardCopy[14 * (7 - r) + 45 + c];
                        }
                    }

                    // rotate the 8x8 board in the current direction
                    short[][][] prevBuffer = new short[8][8][7];

                    int row = 0;
                    // Rotation 1 and 0 turn the board a quarter turn in opposite directions. Any
                    // other value leaves prevBuffer all zero.
                    if (rotation == 1) {
                        while (row < 8) {
                            for (int c = 0; c < 8; ++c) {
                                prevBuffer[c][row][0] = gridBuffer[7 - row][c][0];
                            }
                            ++row;
                        }
                    } else if (rotation == 0) {
                        for (int sourceRow = 0; sourceRow < 8; ++sourceRow) {
                            for (int c = 0; c < 8; ++c) {
                                prevBuffer[c][sourceRow][0] = gridBuffer[sourceRow][7 - c][0];
                            }
                        }
                    }

                    setBorders(prevBuffer, 99, 99);
                    gridBuffer = prevBuffer;

                    // let the pieces fall after the rotation
                    short[] topIndices = new short[8];
                    settledGrid = null;
                    settledGrid = new short[8][8][1];
                    for (int tIdx = 0; tIdx < 8; ++tIdx) {
                        // The lowest free board row per column respects the cut corners: columns 0
                        // and 7 stop at row 5, columns 1 and 6 at row 6.
                        topIndices[tIdx] = 7;
                    }
                    topIndices[7] = 5;
                    topIndices[0] = 5;
                    topIndices[6] = 6;
                    topIndices[1] = 6;

                    // Pieces are collected from the bottom of each column upward, keeping their
                    // order as they fall.
                    for (int colIdx = 0; colIdx < 8; ++colIdx) {
                        int rowIdx = 7;
                        while (rowIdx >= 0) {
                            if (gridBuffer[rowIdx][colIdx][0] == 1 || gridBuffer[rowIdx][colIdx][0] == 2) {
                                settledGrid[topIndices[colIdx]][colIdx][0] = gridBuffer[rowIdx][colIdx][0];
                                topIndices[colIdx]--;
                            }
                            --rowIdx;
                        }
                    }

                    setBorders(settledGrid, 99, 99);

                    // Starts from the real boardCells, not boardCopy, and then overwrites only the 8x8
                    // play area.
                    System.arraycopy(boardCells, 0, rotatedBoard, 0, boardCells.length);
                    resetColumnTops(rotatedHeights);
                    for (int colIdx = 0; colIdx < 8; ++colIdx) {
                        int rowIdx = 7;
                        while (rowIdx >= 0) {
                            if (settledGrid[rowIdx][colIdx][0] == 1 || settledGrid[rowIdx][colIdx][0] == 2) {
                                rotatedHeights[colIdx + 3] += 14;
                            }
                            --rowIdx;
                        }
                    }

                    for (int r2 = 0; r2 < 8; ++r2) {
                        for (int c2 = 0; c2 < 8; ++c2) {
                            rotatedBoard[14 * (7 - r2) + 45 + c2] = settledGrid[r2][c2][0];
                        }
                    }

                    // Checks whether player 1 would have a winning column on the rotated, settled
                    // boardCells.
                    int checkRes = searchBestColumn(3, (short) 1, moveBuffer, 1, rotatedBoard, rotatedHeights);
                    // If player 1 would have a winning column on the turned board, the computer
                    // plays that column number instead, provided it is playable on the real board;
                    // otherwise it keeps the searched move.
                    if (checkRes == 1) {
                        predictedCell = playMove((short) 2, moveBuffer[0], rotatedBoard, rotatedHeights);
                        short column = (short) (predictedCell % 14 - 3);
                        if (isPlayable(column + 3, columnTops)) {
                            move = column;
                        } else {
                            move = bestMoves[0];
                        }
                    }
                }
            } else {
                move = bestMoves[0];
            }
        } catch (Exception e) {
        }

        // If this placement fails, placedCell becomes -1.
        placedCell = playMove((short) 2, move, boardCells, columnTops);
        // x of the chosen column: with boardX 45, column 3 and a 21-pixel cell it is 108.
        return (short) (boardX + move * cellSize);
    }


    public final void syncBoardCells() {
        // Rebuilds the heights and the play area of boardCells from board after a rotation, counting only
        // pieces of 1 or 2.
        resetColumnTops(columnTops);
        // Each piece in a column raises that column's top by one row.
        for (int col = 0; col < 8; col++) {
            for (int row = 8 - 1; row >= 0; row--) {
                if (board[row][col][0] == 1 || board[row][col][0] == 2) {
                    columnTops[col + 3] += 14;
                }
            }
        }
        for (int r = 0; r < 8; r++) {
            for (int i = 0; i < 8; i++) {
                // Cells holding 99 keep their value. Every other play cell takes board's value,
                // including 0.
                if (boardCells[(8 - 1 - r) * 14 + 3 * 15 + i] != 99) {
                    // 3 * 15 is 45, so board row r, column i lands in cell (7 - r) * 14 + 45 + i.
                    boardCells[(8 - 1 - r) * 14 + 3 * 15 + i] = board[r][i][0];
                }
            }
        }
    }


    /**
     * Only mode 0 changes computerLevel here, and only between 4 and 5. Lower levels stay as they
     * are.
     */
    public final void adjustDifficulty(boolean decrease) {
        if (gameMode != 0) {
            return;
        }
        if (decrease) {
            if (computerLevel > 4 && computerLevel <= 5) {
                computerLevel--;
            }
        } else if (computerLevel >= 4 && computerLevel < 5) {
            computerLevel++;
        }
    }


    /**
     * Loads what the later code expects before the splash: the saved settings (record 1), the
     * sprite table with an image slot for each sprite.
     */
    private void initResources() {
        loadFlags();
        // Ten entries a sprite id: image number (/NNN.png), columns, rows, anchor bits, frame
        // width and height (loadImages works them out), draw offset x and y, 1 to load it at the
        // start, and the mark initScreen sets.
        spriteTable = new short[] {
            0, 11, 1, 0, 0, 0, 0, 0, 1, 0,      // 0 digits 0..9 and the colon
            1, 6, 1, 0, 0, 0, 0, 0, 1, 0,       // 1 soft-key icons
            2, 1, 1, 0, 0, 0, 0, 0, 1, 0,       // 2 ground in front of the menus
            3, 4, 1, 0, 0, 0, 20, 4, 1, 0,      // 3 menu decoration, animation 1
            4, 1, 1, 0, 0, 0, 0, 0, 1, 0,       // 4 menu decoration
            5, 4, 1, 0, 0, 0, 150, 10, 1, 0,    // 5 menu decoration, animation 2
            6, 1, 1, 0, 0, 0, 0, 0, 1, 0,       // 6 size of a letter of sprite 7
            7, 7, 4, 0, 0, 0, 0, 0, 1, 0,       // 7 small letters A..Z
            8, 1, 1, 0, 0, 0, 0, 0, 1, 0,       // 8 marker beside the chosen name
            9, 1, 1, 0, 0, 0, 0, 0, 1, 0,       // 9 mark between two names
            10, 3, 3, 0, 0, 0, 0, 0, 1, 0,      // 10 box
            11, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 11 mark of a theme already taken
            -1, 1, 1, 0, 0, 0, 0, 0, 0, 0,      // 12 not used
            13, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 13 arrows left, right, up, down
            14, 7, 4, 0, 0, 0, 0, 0, 1, 0,      // 14 letters A..Z and the cursor
            15, 7, 4, 0, 0, 0, 0, 0, 1, 0,      // 15 letters A..Z, chosen
            16, 2, 1, 0, 0, 0, 204, 40, 1, 0,   // 16 side panel of the board
            17, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 17 left edge
            18, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 18 space above the board
            19, 4, 1, 0, 0, 0, 206, 130, 1, 0,  // 19 turn of the board
            20, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 20 line under the top
            21, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 21 marks on that line
            22, 1, 1, 0, 0, 0, 39, 40, 1, 0,    // 22 the board
            23, 3, 1, 0, 0, 0, 20, 0, 1, 0,     // 23 theme 0 face
            24, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 24 theme 0 body
            25, 8, 1, 0, 0, 0, 0, 0, 1, 0,      // 25 theme 0 piece
            26, 3, 1, 0, 0, 0, 20, 0, 1, 0,     // 26 theme 1 face
            27, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 27 theme 1 body
            28, 8, 1, 0, 0, 0, 0, 0, 1, 0,      // 28 theme 1 piece
            29, 3, 1, 0, 0, 0, 20, 0, 1, 0,     // 29 theme 2 face
            30, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 30 theme 2 body
            31, 8, 1, 0, 0, 0, 0, 0, 1, 0,      // 31 theme 2 piece
            32, 3, 1, 0, 0, 0, 20, 0, 1, 0,     // 32 theme 3 face
            33, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 33 theme 3 body
            34, 8, 1, 0, 0, 0, 0, 0, 1, 0,      // 34 theme 3 piece
            35, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 35 background tile
            36, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 36 ground, back row
            37, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 37 ground, front row
            38, 1, 1, 0, 0, 0, 0, 0, 1, 0,      // 38 drifting decoration
            39, 2, 1, 0, 0, 0, 2, 20, 1, 0,     // 39 figure while the panel slides, animation 10
            40, 1, 1, 0, 0, 0, 2, 20, 1, 0,     // 40 figure at rest
            41, 3, 1, 0, 0, 0, 2, 20, 1, 0,     // 41 figure, animation 11
            42, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 42 top corners
            43, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 43 theme 0 run
            44, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 44 theme 1 run
            45, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 45 theme 2 run
            46, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 46 theme 3 run
            47, 2, 1, 0, 0, 0, 206, 64, 1, 0,   // 47 direction of the next turn
            48, 9, 1, 0, 0, 0, 206, 96, 1, 0,   // 48 moves left before the turn
            49, 3, 3, 0, 0, 0, 0, 0, 1, 0,      // 49 message box
            50, 2, 1, 0, 0, 0, 0, 0, 1, 0,      // 50 buttons under the message box
            51, 4, 1, 0, 0, 0, 0, 0, 1, 0,      // 51 scroll arrows of the message box
            52, 6, 1, 0, 0, 0, 0, 0, 1, 0,      // 52 theme 1 piece fading
            53, 6, 1, 0, 0, 0, 0, 0, 1, 0,      // 53 theme 2 piece fading
            54, 6, 1, 0, 0, 0, 0, 0, 1, 0,      // 54 theme 3 piece fading
            55, 6, 1, 0, 0, 0, 0, 0, 1, 0       // 55 theme 0 piece fading
        };
        // One image slot per ten entries of the table: 56 slots.
        spriteImages = new Image[spriteTable.length / 10];
    }

    public HG() {
        // Everything else runs only when no canvas exists yet, so a second construction keeps the
        // game already running.
        instance = this;
        if (canvas == null) {
            menuShown = false;
            logoShown = false;
            GameCanvas.configure(false);
            canvas = new GameCanvas(this);
            // Colours and fonts are set before the canvas is shown and its loop thread started.
            GameCanvas.palette = readColors();
            GameCanvas.fonts = loadFonts();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.loopThread = new Thread(canvas);
            canvas.loopThread.start();
            initResources();
            // Score pairs come from record 2 when it exists; otherwise a cleared table is used.
            if (recordStoreExists(2)) {
                instance.loadRecord(2);
            } else if (pairs == null) {
                clearPairs();
            }
            // The canvas is sent to state 1 after all resources are in place.
            canvas.setState(1);
        }
    }


    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }


    public void pauseApp() {
        // Pausing is passed to the canvas when one exists.
        if (canvas != null) {
            canvas.pauseGame();
        }
    }


    protected void startApp() {
    }


    public void commandAction(Command command, Displayable displayable) {
    }
}

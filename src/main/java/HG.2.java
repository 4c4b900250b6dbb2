import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HG extends MIDlet implements CommandListener, PlayerListener {

    private static short[][] bonusTable = {
        {43, 1, 55, 25},
        {44, 2, 52, 28},
        {45, 3, 53, 31},
        {46, 2, 54, 34}
    };

    static boolean initialized = true;
    static boolean paused = false;

    private short scrollX = 0;
    private short scrollY = 0;

    public short level;
    public short cursorRow = 0;
    public short lastX = 0;
    public long startTime = 0;
    private short[][][] board;
    public int[][] counters = new int[2][9];

    public byte direction = (byte) -1;
    public byte lastKey = (byte) -1;

    private short cellSize = 0;
    private short cellH = 0;
    private short dirtyLeft = 0;
    private short dirtyTop = 0;

    public short boardX = 0;
    private short boardY = 0;
    private short dirtyBottom = 0;
    private short curIndex = -1;
    private short hoverCell = -1;
    private short moveState = 0;
    public short nextPos = -1;
    public byte direction2 = (byte) -1;
    public short currentPos = -1;
    private short frameOffset = -1;

    public byte difficulty2 = 0;
    private short accelStep = 1;
    private short accelLimit = 3;
    public short loopMode = 1;

    public short speed = 1;

    public byte column = 0;

    public byte aiStyle = 1;

    public byte maxLevel = 4;
    public byte startLevel = maxLevel;

    public byte menuIndex = 0;
    public int difficulty = 4;

    public byte nextMove = (byte) -1;
    public byte nextScene = (byte) -1;

    private static char[] lineBreaks = {'\n', ' '};
    private static char[] dateSeparators = {'-', ':', '/', '.'};
    private static char[] punctSeps = {',', '?', ';', '!'};

    private static Random random = new Random();

    private int pendingRow = -1;

    private static int frameCount = 0;

    private static boolean[] bundleLoaded = new boolean[HG.screenNames.length];
    private static byte langMode = 0;
    private static String defaultLang = "";
    private static String[][] langOverrides = null;

    public static short[] layoutMetrics;

    public static int[] offsets = new int[3];

    public short[][] bounds = new short[2][4];

    public static int flagMask = 99;

    public static short[] boardCells = new short[14 * 14];
    public static short[] checkFlags = new short[14];

    public int cursor;

    boolean isReady = true;
    int hitCount;

    private int[] bestMoves = new int[1];
    private int[] moveBuffer = new int[1];

    static GameCanvas canvas = null;
    static HG instance = null;

    /**
     * Resets the board and the per-round state.
     *
     * <p>Cells of the 14x14 grid outside the inner 8x8 area, and twelve cells
     * near its corners, are marked with {@code 99}; the 8x8 piece grid is
     * rebuilt, the side panel bounds are laid out, the starting side is
     * chosen and the board geometry is recomputed.
     */
    public final void resetLevel() {
        nextScene = -1;
        HG self = this;
        HG game = HG.instance;
        game.bestMoves[0] = 0;
        game.moveBuffer[0] = 0;
        game.isReady = true;

        // Loops over all 196 cells of the 14x14 grid. Index = row * 14 + col, and the inner 8x8
        // area is rows and columns 3 to 10. So inner cell (r, c) sits at (r + 3) * 14 + (c + 3).
        for (int cell = 0; cell < 196; cell++) {
            if (cell % 14 > 2 && cell % 14 < 11 && cell / 14 > 2 && cell / 14 < 11) {
                boardCells[cell] = 0;
            } else {
                boardCells[cell] = (short)99;
            }
        }
        // These twelve indices are the same corner pattern that setBorders marks, moved into grid
        // coordinates. For example, 45 = 3 * 14 + 3 is inner (0,0), 46 is (0,1) and 59 is (1,0).
        // At the far corner, 150 = 10 * 14 + 10 is inner (7,7).
        boardCells[59] = (short)99;
        boardCells[45] = (short)99;
        boardCells[46] = (short)99;
        boardCells[143] = (short)99;
        boardCells[144] = (short)99;
        boardCells[129] = (short)99;
        boardCells[66] = (short)99;
        boardCells[52] = (short)99;
        boardCells[51] = (short)99;
        boardCells[150] = (short)99;
        boardCells[149] = (short)99;
        boardCells[136] = (short)99;
        fillValues(checkFlags);

        self.board = new short[8][8][7];
        int counter = 0;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                for (int layer = 0; layer < 7; layer++) {
                    if (layer == 2) {
                        // The counter advances once per layer, not once per cell. Layer 2
                        // therefore holds (row * 8 + col) * 7 + 2: cell (0,0) gets 2 and cell
                        // (0,1) gets 9.
                        self.board[row][col][2] = (short) counter;
                    } else if (layer == 3) {
                        // cellSize is recomputed only further down in this method. Here it still
                        // holds the previous reset's value, which is 0 on the first call.
                        self.board[row][col][3] = (short) (col * self.cellSize);
                    } else if (layer == 4) {
                        self.board[row][col][3] = (short) (row * self.cellH);
                    } else {
                        self.board[row][col][layer] = 0;
                    }
                    counter++;
                }
            }
        }

        // Corner marks are set after the loop, so the zeroing of layer 0 does not overwrite them.
        setBorders(self.board, -2, -1);

        // offsets[0] and offsets[1] are read here before the loop below clears them. boardX
        // further down is computed after the clear.
        int startX = (GameCanvas.screenWidth - layoutMetrics[184]) / 2 - 27 + offsets[0];
        int startY = 28 + offsets[1];
        int originX = startX;
        HG self1 = this;

        for (int slot = 0; slot < self1.bounds.length; slot++) {
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = 0;
            // This makes the panel top screenHeight - layoutMetrics[245] + 26. For example, height
            // 320 and metric 40 give 306.
            offsets[2] = GameCanvas.screenHeight - 300;

            // Slot 0 is the left panel, starting at x = -10 and spanning three quarters of
            // layoutMetrics[244]. Slot 1 starts layoutMetrics[244] - 10 from the right edge and
            // spans a quarter of it.
            if (slot == 0) {
                self1.bounds[slot][0] = -10;
                self1.bounds[slot][2] = (short)(self1.bounds[slot][0] + (layoutMetrics[244] / 4) * 3);
            } else {
                self1.bounds[slot][0] = (short)(GameCanvas.screenWidth - layoutMetrics[244] + 10);
                self1.bounds[slot][2] = (short)(self1.bounds[slot][0] + layoutMetrics[244] / 4);
            }
            self1.bounds[slot][1] = (short)(300 - layoutMetrics[245] + 26 + offsets[2]);
        }

        HG self2 = this;
        int side = 0;

        // nextMove -1 means no side is forced. The side is then random unless lastKey is 0, and
        // both counters[][5] get a fresh value in 30..50. nextMove 0 forces side 1 and nextMove 1
        // forces side 0.
        if (self2.nextMove == (byte) -1) {
            if (self2.lastKey != 0) {
                side = randomRange(0, 1);
            }
            self2.counters[0][5] = (short) randomRange(30, 50);
            self2.counters[1][5] = (short) randomRange(30, 50);
        } else if (self2.nextMove == 0) {
            side = 1;
        } else if (self2.nextMove == 1) {
            side = 0;
        }

        // nextMove 2 keeps the previous direction and counters[][0]. Otherwise the two sides
        // always get opposite values 0 and 1.
        if (self2.nextMove != 2) {
            if (side == 0) {
                self2.direction = 0;
                self2.counters[0][0] = 0;
                self2.counters[1][0] = 1;
            } else if (side == 1) {
                self2.direction = 1;
                self2.counters[0][0] = 1;
                self2.counters[1][0] = 0;
            }
        }

        // nextMove applies to one reset only.
        self2.nextMove = (byte) -1;
        self2.counters[0][6] = -1;
        self2.counters[1][6] = -1;

        HG self3 = this;
        cursor = 0;
        // Must run before updateTarget, which reads the aiStyle set here.
        self3.configureByMode();
        // Gives 0..layoutMetrics[191] - 2, or 0 when the metric is 1 or less.
        self3.difficulty2 = (byte)randomBelow(layoutMetrics[191] - 1);
        self3.dirtyLeft = (short)(layoutMetrics[224] - 2);
        self3.dirtyTop = (short)(layoutMetrics[224] - 2);
        // Integer division. For example, layoutMetrics[224] = 170 gives a board width of 168 and a
        // cell size of 21.
        self3.cellSize = (short)((layoutMetrics[224] - 2) / 8);
        self3.cellH = (short)((layoutMetrics[224] - 2) / 8);
        self3.speed = (short)self3.cellH;

        self3.boardX = (short)((GameCanvas.screenWidth - layoutMetrics[184]) / 2 - 27 + offsets[0] + layoutMetrics[226] + 1);
        self3.boardY = (short)(28 + offsets[1] + layoutMetrics[227]);
        // dirtyBottom holds the x just past the board's right edge.
        self3.dirtyBottom = (short)(self3.boardX + self3.dirtyLeft);
        // Reads boardX, dirtyLeft, cellSize and dirtyBottom, so it has to follow their assignment.
        self3.updateTarget();
        self3.scrollX = 0;
        self3.scrollY = (short)(GameCanvas.screenHeight - layoutMetrics[375]);
        self3.level = 0;
        self3.cursorRow = 0;
        self3.lastX = 0;
    }

    /**
     * Switches {@code direction} between 0 and 1. Any other value is left
     * unchanged.
     */
    public final void toggleLane() {
        if (direction == 0) {
            direction = 1;
            return;
        }
        if (direction == 1) {
            direction = 0;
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
    public final short[][][] rotateMap(int dir) {
        // Only layers 0, 1, 3 and 4 are copied, so layers 2, 5 and 6 of the result are 0.
        short[][][] next = new short[8][8][7];
        int idx = 0;

        if (dir == 1) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    // For dir 1, new cell [col][row] takes old [7 - row][col]. Layer 1 advances by
                    // 3 modulo layoutMetrics[251]; with a modulus of 8, 6 becomes 1.
                    next[col][row][1] = (short)((board[7 - row][col][1] + 3) % layoutMetrics[251]);
                    next[col][row][0] = board[7 - row][col][0];
                    // Layers 3 and 4 become absolute screen coordinates, not offsets.
                    next[col][row][3] = (short)(boardX + row * cellH);
                    next[col][row][4] = (short)(boardY + col * cellSize);
                }
            }
        } else if (dir == 0) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    short value = (short)((board[row][7 - col][1] - 3) % layoutMetrics[251]);
                    // Java's % keeps the sign, so negative results are wrapped by hand. With a
                    // modulus of 8, 1 gives -2, which becomes 6.
                    next[col][row][1] = (short)(value < 0 ? layoutMetrics[251] + value : (int)value);
                    next[col][row][0] = board[row][7 - col][0];
                    next[col][row][3] = (short)(boardX + row * cellH);
                    next[col][row][4] = (short)(boardY + col * cellSize);
                }
            }
        }

        board = next;
        // The corner pattern has -2 on top and -1 below. After rotation those values would sit on
        // the wrong sides, so they are written again.
        setBorders(board, -2, -1);
        return board;
    }

    /**
     * Updates {@code menuIndex} based on the current canvas state. If the
     * state is 11 it is set to 1. If the state is 13 it is set to 2.
     */
    public final void updateSceneFromState() {
        if (canvas.state == 11) {
            this.menuIndex = 1;
            return;
        }
        if (canvas.state == 13) {
            this.menuIndex = 2;
        }
    }

    /**
     * Only loopMode changes; speed itself is left as it was.
     */
    private void adjustSpeed(short s) {
        if (s != speed) {
            loopMode = (short)(s + 1);
        }
    }

    /** Returns the largest value not above {@code start} that divides {@code n}, or 1. */
    private static short findDivisor(short start, short n) {
        // start must be at least 1. For n = 0 it returns start. Example: start 9, n 21 tries 9 and
        // 8, then returns 7.
        short divisor;
        for (divisor = start; n % divisor != 0 && divisor != 1; divisor--) {
        }
        return divisor;
    }

    /**
     * Chooses the next drop position. When the current side's counter 7
     * equals {@code flagMask}, a target column is picked at random within a
     * range selected by {@code aiStyle}.
     */
    public final void updateTarget() {
        // curIndex is the x of the board's horizontal centre.
        curIndex = (short)(boardX + dirtyLeft / 2);

        // While the side's counter 7 differs from flagMask, the target is simply the centre and
        // direction2 keeps its value.
        if (instance.counters[instance.direction][7] != flagMask) {
            nextPos = curIndex;
            column = splitDigits((int)curIndex);
            if (lastKey != 0) {
                isReady = false;
            }
        } else {
            // The first call picks a column. After that isReady is false, so later calls alternate
            // at random between the first column and the last.
            if (isReady) {
                int slot;
                // Mode 0 sets aiStyle to -50, so it lands in the last branch with columns 2..5.
                if (aiStyle == 1) {
                    slot = randomRange(0, 2);
                } else if (aiStyle == 0) {
                    slot = randomRange(5, 7);
                } else {
                    slot = randomRange(2, 5);
                }
                // For example, boardX 30, cellSize 21 and slot 5 give x = 135.
                nextPos = (short)(boardX + slot * cellSize);
                column = splitDigits((int)nextPos);

                hitCount = instance.tryMove((short)2, column, boardCells, checkFlags);
                isReady = false;
            } else {
                if (randomRange(0, 1) == 0) {
                    nextPos = boardX;
                } else {
                    nextPos = (short)(dirtyBottom - cellSize);
                }
            }

            if (curIndex < nextPos) {
                direction2 = (byte) 1;
            } else if (curIndex > nextPos) {
                direction2 = (byte) 0;
            } else {
                direction2 = (byte) -1;
            }
        }

        currentPos = curIndex;
        // currentPos is always the centre, so index = (dirtyLeft / 2) / 3. A width of 168 gives
        // 28, and dropOffsets needs more entries than that.
        int index = (currentPos - boardX) / 3;
        hoverCell = (short)(0 + dropOffsets[index]);
        frameOffset = hoverCell;
        accelLimit = 9;
        accelStep = 1;

        // accelLimit becomes the largest divisor of cellSize not above 9. Cell size 21 gives 7,
        // and 16 gives 8.
        if (cellSize % accelLimit != 0) {
            accelLimit = findDivisor(accelLimit, cellSize);
        }
        loopMode = (short) 1;
        if (cellH % loopMode != 0) {
            loopMode = findDivisor(accelLimit, cellSize);
        }

        // Gives 0..layoutMetrics[251] - 2.
        moveState = (short)randomBelow(layoutMetrics[251] - 1);
    }

    /**
     * Sets {@code maxLevel} and {@code aiStyle} from the mode held in
     * {@code lastKey}: fixed values for modes 1 and 0, random ones for mode 2.
     * {@code startLevel} then takes the value of {@code maxLevel}.
     */
    public final void configureByMode() {
        if (lastKey == 1) {
            maxLevel = 4;
            aiStyle = 1;
        } else if (lastKey == 0) {
            maxLevel = -100;
            aiStyle = -50;
        } else if (lastKey == 2) {
            aiStyle = (byte)(randomBelow(100) % 2);
            // Yields 2, 4, 6 or 8. Any lastKey other than 0, 1 or 2 leaves both values unchanged.
            maxLevel = (byte)(randomRange(1, 4) << 1);
        }
        startLevel = maxLevel;
    }

    private static DataInputStream openResource(String path) {
        DataInputStream stream = null;
        try {
            InputStream resource;
            if ((resource = ((Object) instance).getClass().getResourceAsStream(path)) != null) {
                stream = new DataInputStream(resource);
            }
        } catch (Exception e) {
        }
        // Never returns null. A missing resource becomes a NullPointerException, which the
        // callers' catch blocks absorb.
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
        int wordCount = 0;
        int charCount = 0;
        int lineIndex = 0;
        int lineCount = 0;
        int wrapCount = 0;
        String line = "";
        String piece = null;
        String output = "";
        int pieceCount = 0;

        while (text.length() > 0) {
            int length1 = text.length();

            // A piece runs up to the first newline or space, and the delimiter stays at the end of
            // the piece.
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

            int stringWidth = font.stringWidth(piece.trim());
            int spaceWidth = 0;

            if (piece.trim().length() != piece.length()) {
                spaceWidth = font.charWidth(' ');
            }

            // A piece joins the current line only while the width stays strictly below maxWidth
            // and the line has not yet ended in a newline.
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
                int spare = 0;
                // A single piece wider than the limit is cut repeatedly until the rest fits.
                if (stringWidth > maxWidth) {
                    while (piece.length() - 1 > 0) {
                        int lineWidthBefore = lineWidth;
                        int foundBreak = 0;
                        int charIdx = 0;

                        while (lineWidth + font.charWidth(piece.charAt(charIdx)) < maxWidth && charIdx < piece.length()) {
                            lineWidth += font.charWidth(piece.charAt(charIdx));
                            for (int sepIdx = 0; sepIdx < dateSeparators.length; sepIdx++) {
                                if (dateSeparators[sepIdx] == piece.charAt(charIdx)) {
                                    // splitAt - 1 is later used as the cut, so the separator stays
                                    // on the current line. For "ab-cd", '-' at 2 gives splitAt 4
                                    // and keeps "ab-".
                                    splitAt = charIdx + 2;
                                    foundBreak = 1;
                                }
                            }
                            charIdx++;
                        }

                        if (foundBreak == 0) {
                            // charIdx is reused here as a width accumulator starting from the line
                            // width before the scan.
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

                        // A cut at 0 or 1 would leave nothing on the line, so the piece is kept
                        // whole.
                        if (splitAt > 1) {
                            line = new StringBuffer().append(line).append(piece.substring(0, splitAt - 1)).toString();
                            piece = piece.substring(splitAt - 1, piece.length());
                            stringWidth = font.stringWidth(piece.trim());
                            spaceWidth = 0;
                            if (piece.trim().length() != piece.length()) {
                                spaceWidth = font.charWidth(' ');
                            }
                        }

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

            if (text.length() == 0 && piece.length() > 0) {
                output = new StringBuffer().append(output).append(line).toString();
            }
        }

        // One slot per counted line plus one. Slots after the last produced part stay null.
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

        if (lineCount > 0 && output.length() > 0) {
            parts[part] = output;
        }

        return parts;
    }

    public static final int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        // Both bounds are inclusive and reversed bounds are swapped. Masking the sign bit keeps
        // the modulo non-negative, so randomRange(30, 50) yields 30..50.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    private static int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // Returns 0..bound - 1, and 0 for any bound of 0 or less.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    private int[] readDataTable() {
        int[] table = null;
        try {
            // Resource "c" holds an int count followed by that many ints; pendingRow keeps the
            // count. A missing resource or negative count returns null. A short stream returns the
            // array with its unread tail still 0.
            DataInputStream stream = new DataInputStream(openResource("c"));
            pendingRow = stream.readInt();
            table = new int[pendingRow];
            for (int idx = 0; idx < pendingRow; idx++) {
                table[idx] = stream.readInt();
            }
        } catch (Exception e) {
        }
        return table;
    }

    private static Font[] loadFonts() {
        // All four slots start as the default font, so entries not described by "f" keep it.
        Font[] fonts = new Font[4];
        for (int i = 0; i < 4; i++) {
            fonts[i] = Font.getDefaultFont();
        }
        try {
            DataInputStream stream;
            // A count above 4 throws on the fifth entry, and the fonts read so far are kept.
            short count = (stream = new DataInputStream(openResource("f"))).readShort();
            for (int fontIdx = 0; fontIdx < count; fontIdx++) {
                short bits = stream.readShort();
                int face = 0, size = 0, style = 0;
                // Bit 0 selects monospace, bit 2 proportional, bits 4 and 5 small and large, and
                // bits 6, 7 and 8 bold, italic and underlined. Unset bits leave face, size and
                // style at 0, the system, medium and plain values. For example, 0x51 is monospace,
                // small and bold.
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
        }
        return fonts;
    }

    private static boolean recordStoreExists(int storeIndex) {
        Object marker = null;
        RecordStore store;
        try {
            // Store names are "RECSTR" followed by the index, such as "RECSTR2". Opening with
            // false never creates the store.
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
        Object marker = null;
        // frameCount doubles as the status: 0 after a successful read of record 1 and -1
        // otherwise.
        frameCount = -1;
        RecordStore store = null;
        byte[] record;
        try {
            record = (store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), false)).getRecord(1);
            frameCount = 0;
        } catch (Exception e) {
            record = null;
            frameCount = -1;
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
        frameCount = 0;
        RecordStore store = null;
        int result = 0;
        try {
            // An empty store first gets a one-byte record so that record 1 exists for setRecord.
            // result = 1 remembers that the store was set up by this call.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(storeIndex).toString(), true)).getNumRecords() <= 0) {
                store.addRecord(data, 0, 1);
                result = 1;
            }
            // The store must have twice the data size free. For example, 100 bytes need 200
            // available, or the write is skipped with status -2.
            if (store.getSizeAvailable() < data.length << 1) {
                frameCount = -2;
            } else {
                store.setRecord(1, data, 0, data.length);
                result = 0;
            }
        } catch (RecordStoreNotFoundException e) {
            frameCount = -2;
        } catch (Exception e) {
            frameCount = -1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                // a store created by this call but not written is removed again
                if (result != 0) {
                    int savedIndex = storeIndex;
                    if (recordStoreExists(storeIndex)) {
                        try {
                            RecordStore staleStore;
                            if ((staleStore = RecordStore.openRecordStore(new StringBuffer().append("RECSTR").append(savedIndex).toString(), false)).getNumRecords() == 1) {
                                staleStore.deleteRecord(1);
                            }
                            staleStore.closeRecordStore();
                            RecordStore.deleteRecordStore(new StringBuffer().append("RECSTR").append(savedIndex).toString());
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Returns 0 when written, -2 for too little space or a missing store, and -1 for any other
        // failure.
        return frameCount;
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
            resource = ((Object) instance).getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (resource == null) {
            return -1;
        }

        try {
            // The layout is one skipped byte, the mode byte, a length-prefixed language name, and
            // for mode 3 a count followed by length-prefixed key and value pairs.
            resource.read();
            langMode = (byte) resource.read();
            byte len;
            // The length is cast to byte. End of stream (-1) or a length above 127 makes it
            // negative, the allocation throws, and the method returns -1.
            byte[] nameBytes = new byte[len = (byte) resource.read()];
            resource.read(nameBytes);

            // A default language of "DE" or "de" sets GameCanvas.sessionActive.
            if ((defaultLang = new String(nameBytes)).equals("DE") || defaultLang.equals("de")) {
                GameCanvas.sessionActive = true;
            }

            if (langMode == (byte) 3) {
                byte count;
                langOverrides = new String[count = (byte) resource.read()][2];
                int spare1 = 0;
                int spare2 = 0;
                for (int entry = 0; entry < count; entry++) {
                    byte len1;
                    byte[] keyBytes = new byte[len1 = (byte) resource.read()];
                    resource.read(keyBytes);
                    langOverrides[entry][0] = new String(keyBytes);
                    byte len2;
                    byte[] valueBytes = new byte[len2 = (byte) resource.read()];
                    resource.read(valueBytes);
                    langOverrides[entry][1] = new String(valueBytes);
                }
            }
        } catch (Exception e) {
            int spare3 = 0;
            return -1;
        } finally {
            try {
                resource.close();
            } catch (Exception e) {
                // A return inside finally replaces the earlier result, so a failed close yields -1
                // even after a complete read.
                return -1;
            }
        }
        return 0;
    }

}

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener {

    private static short[][] bonusTable;
    static GameCanvas canvas;
    public boolean isFinished = false;
    public boolean changed = true;
    public short level;
    public long startTime = 0;
    /**
     * Alternating entries: the side as an Integer, then that side's short[8][5] run.
     */
    Vector history = new Vector();
    /**
     * Per cell: [0] piece code (0 empty, 1 and 2 pieces, 10 and 20 just landed), [1] carried along
     * on landing, [4] y in pixels, [5] pixels still to fall.
     */
    private short[][][] board;
    private short[][] candidateLine;
    /**
     * Indexed by side; slot 6 is set when a line is found and slot 7 is compared with flagMask.
     */
    public int[][] counters = new int[2][9];
    public byte direction = (byte) -1;
    public byte lastKey = (byte) -1;
    static HG instance;
    private short cellSize = 0;
    private short cellH = 0;
    public short boardX = 0;
    private short boardY = 0;
    private short dirtyBottom = 0;
    private short curIndex = (short) -1;
    private short moveState = (short) 0;
    public short startPos = (short) -1;
    public short nextPos = (short) -1;
    public byte direction2 = (byte) -1;
    public short currentPos = (short) -1;
    private short frameOffset = -1;
    private short accelStep = 1;
    private short accelLimit = 3;
    public short loopMode = (short) 1;
    public short speed = (short) 1;
    public byte column = (byte) 0;
    private byte cursorRow2 = (byte) 0;
    public byte menuIndex = (byte) 0;
    public byte nextScene = (byte) -1;
    public boolean gameOver = false;
    public static short[] layoutMetrics;
    public static int flagMask = 99;

    /**
     * Scans rows, columns and diagonals for runs of four or more pieces of one side and adds each
     * run to history. Returns that side, or -100 if none was found.
     */
    public final byte findLines(byte player) {
        candidateLine = null;
        // Each slot holds one cell of a run: [0] x, [1] y, [3] row, [4] column. Eight slots cover
        // the longest run on an 8x8 board.
        candidateLine = new short[8][5];
        int piece = 0;
        byte found = -100;
        byte side;
        // With menuIndex 1 the side comes from the direction field and the argument is ignored.
        if (menuIndex == 1) {
            side = this.direction;
        } else {
            side = player;
        }
        // Side 0 looks for code 1 and side 1 for code 2. Any other side leaves piece at 0, the
        // code of an empty cell.
        if (side == 0) {
            piece = 1;
        } else if (side == 1) {
            piece = 2;
        }
        // rows
        for (int row = 0; row < 8; row++) {
            int run = 0;
            short last = board[row][0][0];
            for (int col = 0; col < 8; col++) {
                if (board[row][col][0] == last && last == piece) {
                    if (run == 0) {
                        // history keeps a reference to each reported run, so a fresh array is made
                        // before each new run. Reusing one array would overwrite runs already
                        // stored.
                        candidateLine = null;
                        candidateLine = new short[8][5];
                    }
                    candidateLine[run][0] = indexToX(col);
                    candidateLine[run][1] = indexToY(row);
                    candidateLine[run][3] = (short) row;
                    candidateLine[run][4] = (short) col;
                    // A run of four or more is reported here only when the edge test holds. A run
                    // broken before the edge is reported in the else branch when the breaking cell
                    // is reached.
                    if (++run >= 4) {
                        if (row == 7 || col == 7) {
                            // Each report adds two history entries: the side as an Integer, then
                            // the run's cell array.
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            // Slot 6 of the side's counters marks that a line was found for that
                            // side.
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
                        boolean open = false;
                        int nextRow = row;
                        int nextCol = col + 1;
                        // The bounds tests keep the look at the neighbouring cell from leaving the
                        // board at either end.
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
                        if (row == 7 || col == 7) {
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
            // end is the last row on this diagonal; for example, start 3 ends at row 4, column 7.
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
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
                            history.addElement(new Integer(side));
                            assignSlots((short) side, candidateLine);
                            clearMarks(candidateLine);
                            history.addElement(candidateLine);
                            found = side;
                            counters[side][6] = 1;
                        }
                    } else if (isCursorOnLine() && nextScene == 11 && run == 3) {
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
                            nextScene = side;
                        }
                    }
                } else {
                    if (run >= 4) {
                        history.addElement(new Integer(side));
                        assignSlots((short) side, candidateLine);
                        clearMarks(candidateLine);
                        history.addElement(candidateLine);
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
        // found stays -100 unless a run was reported in this call, so -100 comes back whenever
        // none was.
        if (history.size() != 0) {
            return found;
        }
        return -100;
    }

    /**
     * True when at least one column still has an empty cell. Every column is visited, so column
     * always ends at 7.
     */
    public final boolean hasFreeColumn() {
        boolean result = false;
        for (int i = 0; i < 8; i++) {
            if (isColumnFree(i)) {
                result = true;
            }
        }
        return result;
    }

    public final boolean isColumnFree(int index) {
        // This writes the shared column field as a side effect. After hasFreeColumn, column is
        // left at 7.
        instance.column = (byte) index;
        boolean foundBlock = false;
        for (int i = 0; i < 8; i++) {
            // A column counts as free if any of its eight cells is 0.
            if (this.board[i][column][0] == 0) {
                foundBlock = true;
            }
        }
        return foundBlock;
    }

    public final boolean hasMovingPieces() {
        boolean flag = false;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Codes 100 and 200 count here along with 1 and 2.
                if ((this.board[row][col][0] == 1) || (this.board[row][col][0] == 2) || (this.board[row][col][0] == 100) || (this.board[row][col][0] == 200)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Unfilled slots hold row 0 and column 0, so a cursor at the top-left cell matches any run
     * shorter than eight.
     */
    private boolean isCursorOnLine() {
        boolean found = false;
        for (int i = 0; i < 8; i++) {
            if (candidateLine[i][3] == cursorRow2 && candidateLine[i][4] == column) {
                found = true;
            }
        }
        return found;
    }

    public final void computeDropOffsets() {
        int heapY = 0;
        for (int i = 0; i < 8; i++) {
            heapY = 0;
            // Each column is scanned bottom-up, so heapY counts only the empty cells below the
            // current one. Each piece gets the pixel distance it must fall; two empty cells below
            // with cellH 20 give 40. Cells with other codes are neither counted nor updated.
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
        short[][][] nboard = new short[8][8][7];
        int heapY = 0;
        columnAt(loopMode);
        for (int row = 7; row >= 0; row--) {
            for (int i = 0; i < 8; i++) {
                // Each new row holds the same per-cell arrays as the old board, so writes through
                // board[row][i] and nboard[row][i] reach one object. Rows run bottom-up, so the
                // landing cell below is already copied into nboard before a falling piece is
                // written into it.
                nboard[row][i] = this.board[row][i];
                if (this.board[row][i][5] <= 0) {
                    // Only cells with no distance left are settled here; a 10 or 20 becomes 1 or 2
                    // again.
                    if ((this.board[row][i][0] == 10) || (this.board[row][i][0] == 20)) {
                        this.board[row][i][0] = (short) (this.board[row][i][0] / 10);
                        if (getRecordType(17) != 0) {
                            playSound(17);
                        }
                    }
                } else {
                    this.board[row][i][5] = (short) (this.board[row][i][5] - loopMode);
                    this.board[row][i][4] = (short) (this.board[row][i][4] + loopMode);
                    if (this.board[row][i][5] <= 0) {
                        nboard[row][i][5] = (short) 0;
                        // The landing row comes from the pixel y. For example, boardY 30, cellH 20
                        // and y 110 give row 4, and y is snapped to 30 + 4 * 20 = 110.
                        heapY = (this.board[row][i][4] - boardY) / cellH;
                        nboard[heapY][i][4] = (short) (boardY + (heapY * cellH));
                        nboard[heapY][i][5] = (short) 0;
                        // A landed piece is stored as ten times its code (1 becomes 10, 2 becomes
                        // 20). A later call turns it back and plays the sound, so the sound comes
                        // one frame after the piece stops.
                        nboard[heapY][i][0] = (short) (this.board[row][i][0] * 10);
                        nboard[heapY][i][1] = this.board[row][i][1];
                        nboard[row][i][0] = (short) 0;
                    }
                }
            }
        }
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
        // True while any cell still has fall distance or an unsettled 10 or 20, so the caller
        // keeps calling until this returns false.
        return flag;
    }

    /**
     * True when currentPos lies on a cell boundary counted from boardX.
     */
    public final boolean isAlignedToCell() {
        if (((currentPos - boardX) % cellSize) == 0) {
            return true;
        }
        return false;
    }

    /**
     * The step (layoutMetrics[224] - 2) / 8 is one cell; for example, 162 gives 20. Direction 0
     * moves toward smaller values and 1 toward larger.
     */
    public final short computeNextPosition(byte direction, int offset, int pos) {
        int nextPosition = pos;
        if (direction == (byte) 0) {
            // Moving again the same way, or after no recorded move, steps a whole cell from pos.
            if (direction2 == (byte) 0 || direction2 == (byte) -1) {
                nextPosition = pos - (layoutMetrics[224] - 2) / 8;
            } else {
                // After a reversal the target is taken from offset instead. With boardX 10, step
                // 20 and offset 57 this gives 57 - 7 = 50, the start of the cell that offset lies
                // in.
                nextPosition = offset - (offset - boardX) % ((layoutMetrics[224] - 2) / 8);
            }
        } else if (direction == (byte) 1) {
            if (direction2 == (byte) 1 || direction2 == (byte) -1) {
                nextPosition = pos + (layoutMetrics[224] - 2) / 8;
            } else {
                nextPosition = offset + (offset - boardX) % ((layoutMetrics[224] - 2) / 8);
            }
        }
        // A target outside boardX..(dirtyBottom - step) is dropped and pos comes back unchanged.
        // The direction is recorded either way.
        if (nextPosition >= boardX && nextPosition <= dirtyBottom - (layoutMetrics[224] - 2) / 8) {
            pos = (short) nextPosition;
        }
        direction2 = direction;
        return (short) pos;
    }

    /**
     * Moves currentPos by accelLimit toward nextPos: mode 0 toward smaller values, mode 1 toward
     * larger. With allowSwap 0 the ends of the track turn the motion back; with 1, arrival can
     * switch to state 11.
     */
    public final void updatePosition(int mode, int allowSwap) {
        int nextPosition = 0;
        int apply = 0;
        if (mode == 0) {
            nextPosition = currentPos - accelLimit;
            if (nextPosition >= nextPos) {
                apply = 1;
                // Java's % keeps the sign of the left operand, so a negative frame is wrapped back
                // into 0..layoutMetrics[251]-1.
                moveState = (short) ((moveState - accelStep) % layoutMetrics[251]);
                if (moveState < 0) {
                    moveState = (short) (moveState + layoutMetrics[251]);
                }
            } else if (nextPosition < nextPos) {
                // This step would pass the target. While a touch is held, the target moves on one
                // more cell from the second overshoot on; otherwise the position snaps to the
                // target.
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
            nextPosition = currentPos + accelLimit;
            if (nextPosition <= nextPos) {
                apply = 1;
                moveState = (short) ((moveState + accelStep) % layoutMetrics[251]);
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
        // The step is taken only if it stays within boardX..(dirtyBottom - cellSize).
        if (nextPosition >= boardX && nextPosition <= dirtyBottom - cellSize && apply != 0) {
            currentPos = (short) nextPosition;
        }
        // At either end the motion turns. With gameOver set, the target becomes the other end, and
        // gameOver is cleared once the loader thread has finished; loaderThread must be non-null
        // here. Otherwise the loader thread is dropped, the target returns to startPos and the
        // canvas goes to state 10.
        if (allowSwap == 0) {
            if (nextPosition <= boardX) {
                currentPos = (short) boardX;
                if (gameOver) {
                    nextPos = (short) (dirtyBottom - cellSize);
                    if (!canvas.loaderThread.isAlive()) {
                        gameOver = false;
                    }
                } else {
                    canvas.loaderThread = null;
                    nextPos = startPos;
                    column = instance.columnAt((int) instance.nextPos);
                    canvas.setState(10);
                }
                // Recording the direction away from this end makes a following move to the right
                // step a whole cell.
                direction2 = (byte) 1;
            } else if (nextPosition >= dirtyBottom - cellSize) {
                currentPos = (short) (dirtyBottom - cellSize);
                if (gameOver) {
                    nextPos = (short) boardX;
                    if (!canvas.loaderThread.isAlive()) {
                        gameOver = false;
                    }
                } else {
                    canvas.loaderThread = null;
                    nextPos = startPos;
                    column = instance.columnAt((int) instance.nextPos);
                    canvas.setState(10);
                }
                direction2 = (byte) 0;
            }
        }
        // The table index is the distance from boardX divided by 3, clamped to the table; 50
        // pixels gives index 16.
        int pos = (currentPos - boardX) / 3;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= offsetTable.length) {
            pos = offsetTable.length - 1;
        }
        frameOffset = (short) (0 + offsetTable[pos]);
        if (allowSwap == 1) {
            // State 11 is entered only when the position has reached its target and slot 7 of the
            // current direction's counters equals flagMask.
            if (currentPos == nextPos && counters[direction][7] == flagMask) {
                canvas.setState(11);
            }
        }
    }

    static {
        bonusTable = new short[][]{{43, 1, 55, 25}, {44, 2, 52, 28}, {45, 3, 53, 31}, {46, 2, 54, 34}};
        canvas = null;
        instance = null;
    }
}

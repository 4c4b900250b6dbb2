import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet that owns the shared board state and chooses moves for player 2. The board is 14 by
 * 14 with a cell index of row * 14 + column. Play happens only in columns 3..10.
 */
public class HG extends MIDlet implements CommandListener, PlayerListener {

    private static short[][] rects = new short[][]{{43, 1, 55, 25}, {44, 2, 52, 28}, {45, 3, 53, 31}, {46, 2, 54, 34}};
    public boolean active = true;
    static boolean showIntro = true;
    private short step = 0;
    Vector items = new Vector();
    private short[][][] grid;
    public byte selection = (byte) -1;
    public byte gameMode = (byte) -1;
    private short columnSpacing = 0;
    public short boardOffset = 0;
    private short selectedColumn = -1;
    private short remaining = 3;
    public short stage = (short) 1;
    public byte rotation = (byte) 1;
    public int interval = 4;
    private static char[] separators = new char[]{'\n', ' '};
    private static short limit = (short) 100;
    static boolean firstLaunch = true;
    private static int currentRecordStoreId = -1;
    public static int[] highScores = new int[3];
    public short[][] playerStats = new short[2][4];
    private static int[][] recordData;
    /**
     * Cell values are 0 for empty, 1 or 2 for a player's piece, and 99 for a cell that is never
     * played or scanned past.
     */
    public static short[] board = new short[196];
    /**
     * Indexed by padded column 3..10. It grows by 14 per piece in that column, and a value of 196
     * or more counts as full.
     */
    public static short[] columnHeights = new short[14];
    private static short[] rotatedBoard = new short[196];
    private static short[] rotatedHeights = new short[14];
    /**
     * 8x8 view of the play area; only depth index 0 is used. Row 0 maps to board row 10 and row 7
     * to board row 3.
     */
    private static short[][][] gridBuffer = new short[8][8][1];
    private static short[][][] settledGrid = new short[8][8][1];
    public int moveCount;
    int lastCell;
    private int predictedCell;
    private int difficulty;
    private int[] bestMove = new int[1];
    private int[] rotatedBestMove = new int[1];
    static GameCanvas canvas = null;
    static HG instance = null;

    // Scores the lines through the given cell in all four directions; returns 1 on a win, -1 when the board is full.
    private static int evaluate(int range, int index, int[] scores, short[] board, short[] heights) {
        short player = board[index];
        int leftTotal = 1;
        int rightTotal = 1;
        int leftEmpty = 0;
        int rightEmpty = 0;
        int backSum = 1;
        int forwardSum = 1;
        int leftOpen = 0;
        int rightOpen = 0;
        int up = index;
        int down = index;
        int upLeft = index;
        int downRight = index;
        int upRight = index;
        int downLeft = index;
        int up2 = index;
        int down2 = index;
        int upIndex = 1;
        int downIndex = 1;
        int upLeftIndex = 1;
        int downRightIndex = 1;
        int upRightIndex = 1;
        int downLeftIndex = 1;
        int up2Index = 1;
        int down2Index = 1;
        int lastUp = 1;
        int lastDown = 1;
        int lastUpLeft = 1;
        int lastDownRight = 1;
        int lastUpRight = 1;
        int lastDownLeft = 1;
        int lastUp2 = 1;
        int lastDown2 = 1;
        // Scans at most 3 steps each way, so a run of 4 is a win. From columns 3..10, three
        // horizontal or diagonal steps stay inside the same 14-cell row and never wrap.
        int k = range;
        if (range >= 4) {
            k = 3;
        }
        // Empty and 99 cells return 0 and leave scores untouched.
        if (player != 0 && player != 99) {
            int opp = board[index] == 1 ? 2 : 1;
            for (int i = 1; i < k + 1; i++) {
                // Rule for each of the eight sides: own pieces extend the run until the first
                // other cell. After that, own or empty cells count as space until an opponent
                // piece or a 99 cell closes the side.
                if (upIndex != 0) {
                    try {
                        // A step of ±1 scans the row. The pairs that follow use ±15 and ±13 for
                        // the two diagonals and ±14 for the column.
                        up++;
                        short cell = board[up];
                        if (cell != 99) {
                            if (upLeftIndex != 0) {
                                if (cell == player) {
                                    leftTotal++;
                                } else {
                                    upLeftIndex = 0;
                                    if (cell == 0) {
                                        leftEmpty++;
                                    } else {
                                        upIndex = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                upIndex = 0;
                            } else {
                                leftEmpty++;
                            }
                        } else {
                            upIndex = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (downIndex != 0) {
                    try {
                        down--;
                        short cell = board[down];
                        if (cell != 99) {
                            if (downRightIndex != 0) {
                                if (cell == player) {
                                    leftTotal++;
                                } else {
                                    downRightIndex = 0;
                                    if (cell == 0) {
                                        leftEmpty++;
                                    } else {
                                        downIndex = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                downIndex = 0;
                            } else {
                                leftEmpty++;
                            }
                        } else {
                            downIndex = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (up2Index != 0) {
                    try {
                        up2 += 15;
                        short cell = board[up2];
                        if (cell != 99) {
                            if (upRightIndex != 0) {
                                if (cell == player) {
                                    rightTotal++;
                                } else {
                                    upRightIndex = 0;
                                    if (cell == 0) {
                                        rightEmpty++;
                                    } else {
                                        up2Index = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                up2Index = 0;
                            } else {
                                rightEmpty++;
                            }
                        } else {
                            up2Index = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (down2Index != 0) {
                    try {
                        down2 -= 15;
                        short cell = board[down2];
                        if (cell != 99) {
                            if (downLeftIndex != 0) {
                                if (cell == player) {
                                    rightTotal++;
                                } else {
                                    downLeftIndex = 0;
                                    if (cell == 0) {
                                        rightEmpty++;
                                    } else {
                                        down2Index = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                down2Index = 0;
                            } else {
                                rightEmpty++;
                            }
                        } else {
                            down2Index = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (lastUp != 0) {
                    try {
                        upLeft += 13;
                        short cell = board[upLeft];
                        if (cell != 99) {
                            if (lastUpLeft != 0) {
                                if (cell == player) {
                                    backSum++;
                                } else {
                                    lastUpLeft = 0;
                                    if (cell == 0) {
                                        leftOpen++;
                                    } else {
                                        lastUp = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                lastUp = 0;
                            } else {
                                leftOpen++;
                            }
                        } else {
                            lastUp = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (lastDown != 0) {
                    try {
                        upRight -= 13;
                        short cell = board[upRight];
                        if (cell != 99) {
                            if (lastDownRight != 0) {
                                if (cell == player) {
                                    backSum++;
                                } else {
                                    lastDownRight = 0;
                                    if (cell == 0) {
                                        leftOpen++;
                                    } else {
                                        lastDown = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                lastDown = 0;
                            } else {
                                leftOpen++;
                            }
                        } else {
                            lastDown = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (lastUp2 != 0) {
                    try {
                        downRight += 14;
                        short cell = board[downRight];
                        if (cell != 99) {
                            if (lastUpRight != 0) {
                                if (cell == player) {
                                    forwardSum++;
                                } else {
                                    lastUpRight = 0;
                                    if (cell == 0) {
                                        rightOpen++;
                                    } else {
                                        lastUp2 = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                lastUp2 = 0;
                            } else {
                                rightOpen++;
                            }
                        } else {
                            lastUp2 = 0;
                        }
                    } catch (Exception e) {
                    }
                }
                if (lastDown2 != 0) {
                    try {
                        downLeft -= 14;
                        short cell = board[downLeft];
                        if (cell != 99) {
                            if (lastDownLeft != 0) {
                                if (cell == player) {
                                    forwardSum++;
                                } else {
                                    lastDownLeft = 0;
                                    if (cell == 0) {
                                        rightOpen++;
                                    } else {
                                        lastDown2 = 0;
                                    }
                                }
                            } else if (cell == opp) {
                                lastDown2 = 0;
                            } else {
                                rightOpen++;
                            }
                        } else {
                            lastDown2 = 0;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // A line scores only if run plus space can still reach k + 1. It then adds the space
            // plus 8 for each extra piece. For example, with k = 3, a run of 3 and 2 spaces gives
            // 2 + (2 << 3) = 18.
            scores[0] = 0;
            if (leftEmpty + leftTotal > k) {
                scores[0] = leftEmpty + ((leftTotal - 1) << 3);
            }
            if (rightEmpty + rightTotal > k) {
                scores[0] += rightEmpty + ((rightTotal - 1) << 3);
            }
            if (leftOpen + backSum > k) {
                scores[0] += leftOpen + ((backSum - 1) << 3);
            }
            if (rightOpen + forwardSum > k) {
                scores[0] += rightOpen + ((forwardSum - 1) << 3);
            }
            // The scores are filled in before the win test, so the caller gets them on a win too.
            if (leftTotal > k || rightTotal > k || backSum > k || forwardSum > k) {
                return 1;
            }
            // Draw detection looks only at play columns 3..10.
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
        // Takes a column 0..7 and returns the placed cell index. Returns -1 for an out-of-range or
        // full column, and the board is then unchanged.
        if (column >= 0 && column < 8 ? hasRoom(column + 3, heights) : false) {
            cell = placePiece(player, column + 3, board, heights);
        }
        return cell;
    }

    private int searchBestColumn(int depth, short player, int[] outBest, int level, short[] board, short[] heights) {
        int score1 = 0;
        try {
            // A failing search leaves score 0, but the 3 is still subtracted from outBest below.
            score1 = search(3, player, outBest, level, board, heights);
        } catch (Exception e) {
        }
        // the search works on padded column indices
        outBest[0] -= 3;
        return score1;
    }

    /**
     * Picks player 2's column, plays it on the shared board and returns its x position on screen.
     */
    public final short computeMove() {
        if (canvas.pendingWork != null) {
            Thread.yield();
        }
        int move = 0;
        int[] idx1 = new int[1];
        int[] idx2 = new int[1];
        int dividerIndex = 0;
        int[] res = new int[2];
        try {
            // In the rotating modes, the fallback column is the one the last piece went into, as
            // long as it still has room.
            if (gameMode != 0 && hasRoom(lastCell % 14, columnHeights)) {
                dividerIndex = lastCell % 14 - 3;
            }
        } catch (Exception e) {
        }
        boolean useAI = true;
        try {
            // In mode 0 with difficulty 2 or 3, the first 8 moves always search. After that,
            // difficulty 2 searches on 71..99 out of 100 and difficulty 3 on 5..99. Difficulty 0
            // and 1 never search, and 4 or more always do.
            if (difficulty < 4 && gameMode == 0) {
                int h = difficulty;
                int x = moveCount;
                if ((h == 2 && x < 8) || (h == 3 && x < 8)) {
                    useAI = true;
                } else {
                    int r100 = randomBelow(100);
                    boolean pick = false;
                    if (h == 2) {
                        if (r100 > 70) pick = true;
                    } else if (h == 3) {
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
                    res[0] = searchBestColumn(3, (short) 1, idx1, 1, board, columnHeights);
                } catch (Exception e) {
                }
                try {
                    res[1] = searchBestColumn(3, (short) 2, idx2, difficulty, board, columnHeights);
                } catch (Exception e) {
                }
                // If player 2 has no win but player 1 has one, player 2 takes player 1's winning
                // column to block it.
                if (res[1] != 1 && res[0] == 1) {
                    bestMove = idx1;
                } else if (res[1] == -1) {
                    try {
                        res[0] = searchBestColumn(3, (short) 2, bestMove, 2, board, columnHeights);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        res[0] = res[1];
                        bestMove = idx2;
                    } catch (Exception e) {
                    }
                }
            } else {
                // Without the search, a coin toss decides whether to play for player 2 or take
                // player 1's best column.
                if (randomRange(0, 1) == 0) {
                    try {
                        res[1] = searchBestColumn(3, (short) 2, idx2, 1, board, columnHeights);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        res[1] = searchBestColumn(3, (short) 1, idx2, 1, board, columnHeights);
                    } catch (Exception e) {
                    }
                }
                bestMove = idx2;
            }
        } catch (Exception e) {
        }

        try {
            if (gameMode != 0) {
                // When neither side has a forced result, prefer a column whose next free cell lies
                // on the row of the last piece.
                if (res[0] != 1 && res[1] == 0) {
                    int placed = lastCell;
                    short dropCell = -1;
                    int row = placed / 14;
                    for (int i = 0; i < 8; ++i) {
                        // columnHeights / 14 is the row of the next free cell in that column, and
                        // placed / 14 is the row of the last piece.
                        if (columnHeights[i + 3] / 14 == placed / 14 && hasRoom(i + 3, columnHeights)) {
                            dropCell = (short) i;
                            break;
                        }
                    }
                    if (dropCell >= 0) {
                        // Any player 2 piece already on that row cancels the choice.
                        for (int i = 0; i < 8; ++i) {
                            if (board[row * 14 + 3 + i] == 2) {
                                dropCell = -1;
                                break;
                            }
                        }
                    }
                    if (dropCell >= 0) {
                        move = dropCell;
                    } else if (randomRange(0, 1) == 0 && hasRoom(dividerIndex + 3, columnHeights)) {
                        move = dividerIndex;
                    } else {
                        move = bestMove[0];
                    }
                } else {
                    move = bestMove[0];
                }

                // A move that is not the searched one is first simulated with the board rotated,
                // on copies, so the shared board stays untouched.
                if (move != bestMove[0]) {
                    int startCol = move + 3;
                    (new int[1])[0] = 0;
                    short[] boardCopy = new short[196];
                    short[] heightsCopy = new short[14];
                    System.arraycopy(board, 0, boardCopy, 0, boardCopy.length);
                    System.arraycopy(columnHeights, 0, heightsCopy, 0, heightsCopy.length);

                    placePiece((short) 2, startCol, boardCopy, heightsCopy);
                    for (int r = 0; r < 8; ++r) {
                        for (int c = 0; c < 8; ++c) {
                            // For example, r = 7, c = 0 reads cell 45, which is row 3, column 3:
                            // the bottom-left play cell.
                            gridBuffer[r][c][0] = boardCopy[14 * (7 - r) + 45 + c];
                        }
                    }

                    // rotate the 8x8 grid in the current direction
                    byte r = rotation;
                    short[][][] buffer = gridBuffer;
                    short[][][] prevBuffer = new short[8][8][7];

                    int r_1 = 0;
                    // Rotation 1 and 0 turn the grid a quarter turn in opposite directions. Any
                    // other value leaves prevBuffer all zero.
                    if (r == 1) {
                        while (r_1 < 8) {
                            for (int c = 0; c < 8; ++c) {
                                prevBuffer[c][r_1][0] = buffer[7 - r_1][c][0];
                            }
                            ++r_1;
                        }
                    } else if (r == 0) {
                        for (int rr = 0; rr < 8; ++rr) {
                            for (int c = 0; c < 8; ++c) {
                                prevBuffer[c][rr][0] = buffer[rr][7 - c][0];
                            }
                        }
                    }

                    replaceCells(prevBuffer, 99, 99);
                    gridBuffer = prevBuffer;
                    short[][][] c = gridBuffer;

                    // let the pieces fall after the rotation
                    short[] topIndices = new short[8];
                    settledGrid = null;
                    settledGrid = new short[8][8][1];
                    for (int tIdx = 0; tIdx < 8; ++tIdx) {
                        topIndices[tIdx] = 7;
                    }
                    // After rotation, outer columns 0 and 7 stack from row 5 and columns 1 and 6
                    // from row 6. They hold at most 6 and 7 pieces. A column that overflows throws
                    // into the outer catch and keeps the move chosen above.
                    topIndices[7] = 5;
                    topIndices[0] = 5;
                    topIndices[6] = 6;
                    topIndices[1] = 6;

                    for (int colIdx = 0; colIdx < 8; ++colIdx) {
                        int rowIdx = 7;
                        // Scanning from row 7 upward keeps the pieces in their bottom-to-top order
                        // as they fall.
                        while (rowIdx >= 0) {
                            if (c[rowIdx][colIdx][0] == 1 || c[rowIdx][colIdx][0] == 2) {
                                settledGrid[topIndices[colIdx]][colIdx][0] = c[rowIdx][colIdx][0];
                                topIndices[colIdx]--;
                            }
                            --rowIdx;
                        }
                    }

                    replaceCells(settledGrid, 99, 99);

                    // Starts from the real board, not boardCopy, and then overwrites only the 8x8
                    // play area.
                    System.arraycopy(board, 0, rotatedBoard, 0, board.length);
                    resetHeights(rotatedHeights);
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
                    // board.
                    int checkRes = searchBestColumn(3, (short) 1, rotatedBestMove, 1, rotatedBoard, rotatedHeights);
                    if (checkRes == 1) {
                        predictedCell = playMove((short) 2, rotatedBestMove[0], rotatedBoard, rotatedHeights);
                        short column = (short) (predictedCell / 14 - 3);
                        if (hasRoom(column + 3, columnHeights)) {
                            move = column;
                        } else {
                            move = bestMove[0];
                        }
                    }
                }
            } else {
                move = bestMove[0];
            }
        } catch (Exception e) {
        }

        // If this placement fails, lastCell becomes -1.
        lastCell = playMove((short) 2, move, board, columnHeights);
        // Converts the 0..7 column to an x position on screen.
        return (short) (boardOffset + move * columnSpacing);
    }

    public final void applyGrid() {
        // Rebuilds the heights and the board's play area from grid after a rotation, counting only
        // pieces of 1 or 2.
        resetHeights(columnHeights);
        for (int i7 = 0; i7 < 8; i7++) {
            for (int i5 = 8 - 1; i5 >= 0; i5--) {
                if (grid[i5][i7][0] == 1 || grid[i5][i7][0] == 2) {
                    columnHeights[i7 + 3] += 14;
                }
            }
        }
        for (int r = 0; r < 8; r++) {
            for (int i = 0; i < 8; i++) {
                // Cells holding 99 keep their value. Every other play cell takes grid's value,
                // including 0.
                if (board[(8 - 1 - r) * 14 + 3 * 15 + i] != 99) {
                    board[(8 - 1 - r) * 14 + 3 * 15 + i] = grid[r][i][0];
                }
            }
        }
    }

    /**
     * Only mode 0 changes difficulty here, and only between 4 and 5. Lower levels stay as they
     * are.
     */
    public final void adjustDifficulty(boolean decrease) {
        if (gameMode != 0) {
            return;
        }
        if (decrease) {
            if (difficulty > 4 && difficulty <= 5) {
                difficulty--;
            }
        } else if (difficulty >= 4 && difficulty < 5) {
            difficulty++;
        }
    }

    public HG() {
        instance = this;
        // A second instance only updates instance; the canvas and its thread are created once.
        if (canvas == null) {
            firstLaunch = false;
            showIntro = false;
            GameCanvas.configure(false);
            canvas = new GameCanvas(this);
            GameCanvas.intTable = buildIntTable();
            GameCanvas.fonts = createFonts();
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas thread is already running while resources and records load below.
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
            initResources();
            // Saved record 2 takes precedence. Default data is built only when neither the record
            // nor any data exists.
            if (recordExists(2)) {
                instance.loadRecord(2);
            } else if (recordData == null) {
                initRecordData();
            }
            canvas.setState(1);
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    protected void startApp() {
    }

    public void commandAction(Command command, Displayable displayable) {
    }
}

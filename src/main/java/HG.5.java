import java.util.Stack;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener {
    private static short[][] resumeSlots = new short[][]{{43,1,55,25},{44,2,52,28},{45,3,53,31},{46,2,54,34}};
    private short lastKey2 = -1;
    static boolean initialized = true;
    private short frameIndex = 0;
    private short[][][] layers;
    /**
     * Index 1 of each row holds the chosen entry index and index 7 holds its first grid value. Row
     * 0 is set from gridB and row 1 from gridC.
     */
    public int[][] counters = new int[2][9];
    private short rowOffset = 0;
    private short columnOffset = 0;
    private short pageIndex = 0;
    private short pendingIndex = -1;
    public short level = 1;
    public byte speed = 1;
    public byte maxLives = 4;
    public byte lives = maxLives;
    public byte bonus = 0;
    private int[] lastCell = new int[]{-1, -1};
    public boolean busy = false;
    public long elapsed = 0L;
    private static char[] separators = {'-', ':', '/', '.'};
    private static String[] screenNames = {"MAIN","GAME","POINTER","Z_HG_ADDITIONAL"};
    private static Object[] cache;
    private static short musicVolume=100;
    private static short panelHeight2=100;
    private static AudioPlayer audioPlayer;
    public static short[] layoutMetrics;
    static int cursorY=0;
    private static int itemX=0;
    static int panelY=0;
    private static int itemY=0;
    static int panelHeight=0;
    static boolean loaded = true;
    static int currentScreen=-1;
    static int selectedRow=0;
    /**
     * Holds screen, row and cursorY groups pushed by dispatchAction.
     */
    static Stack navStack=new Stack();
    private static String[] itemLabels=null;
    private static String[][] itemLines=null;
    static int fadeStep=0;
    static int lastColumn=-1;
    static int bottomIconId=-1;
    private static int focusIndex=-1;
    private static int bottomIconArg=-1;
    private static boolean isMuted = false;
    private static int firstBelowRow = -1;
    static String[] lastMessages=null;
    private static int[] codeDigits;
    private static int[][] gridB;
    private static int[][] gridC;
    private static byte defaultOption = 0;
    private static byte digitIndex;
    private static byte currentBranch;
    public static int flagMask = 99;
    private static int[] branchPath={-1, -1};
    private static int hintIndex=-1;
    static GameCanvas canvas=null;
    static HG instance=null;

    /** Draws the bottom-bar icons and the scroll arrows.
     *  Returns the height of the bottom bar. */
    public static int drawScrollArrows(Graphics g) {
        // The bar height is the icon height plus 2 px. It is returned even with null graphics, so
        // callers can use this for measuring only.
        int totalH = layoutMetrics[15] + 2;
        boolean canUp = false, canDown = false;
        if (g == null) {
            return totalH;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(GameCanvas.palette[0]);
        int n = measureItems(currentScreen);
        int type = screenItems[currentScreen][6];
        // Types 1, 103, 109 and 110 scroll by pixel offset. The other types scroll by selected
        // row.
        if (type == 1 || type == 103 || type == 109 || type == 110) {
            // Free-scroll screens: show arrows whenever there's content above/below
            if (n > panelHeight) {
                // hidden is how far the content runs past the panel bottom. For example, n=300,
                // panelY=20 and panelHeight=200 give 80. With cursorY=-50, 50 < 80, so the down
                // arrow shows.
                int hidden = n - panelY - panelHeight;
                if (-cursorY < hidden) canDown = true;
                if (cursorY < panelY) canUp = true;
            }
        } else {
            // Item-selection screens
            int firstSel = firstSelectableIndex(currentScreen);
            int lastSel  = lastSelectableIndex(currentScreen);
            int fontH    = GameCanvas.fonts[3].getHeight();
            // Each row takes the font height plus 4 px. A 12 px font in a 160 px panel gives 10
            // rows, and arrows appear only if the last selectable index is 10 or more.
            int visRows  = panelHeight / (fontH + 2 + 2);
            if (visRows <= lastSel) {
                if (selectedRow > firstSel) canUp   = true;
                if (selectedRow < lastSel) canDown = true;
            }
        }
        int menuSlot  = 0;
        int sideSlot  = 0;
        if (lastColumn != -1 && focusIndex != -1) {
            short iconH = layoutMetrics[15];
            drawSprite(g, 5, GameCanvas.screenHeight - iconH, 1, focusIndex);
        }
        if (bottomIconId != -1 && bottomIconArg != -1) {
            short iconW = layoutMetrics[14];
            short iconH = layoutMetrics[15];
            drawSprite(g, GameCanvas.screenWidth - iconW - 5, GameCanvas.screenHeight - iconH, 1, bottomIconArg);
        }
        int arrowMode = -1;
        // 0 means only the up arrow, 1 only the down arrow, and 2 both.
        if (canDown && canUp)       arrowMode = 2;
        else if (canUp)             arrowMode = 0;
        else if (canDown)           arrowMode = 1;
        int top       = totalH;
        int arrowLeft = 0;
        Graphics gctx = g;
        if (arrowMode != -1) {
            short aw = layoutMetrics[14];
            int cx = GameCanvas.screenWidth / 2;
            // This vertically centres the arrows in the bottom bar. Up uses frame 5 left of
            // centre, and down uses frame 4 right of centre.
            int cy = GameCanvas.screenHeight - (top + aw) / 2;
            if (arrowMode == 0 || arrowMode == 2) {
                drawSprite(gctx, cx - aw - 2, cy, 1, 5);
            }
            if (arrowMode == 1 || arrowMode == 2) {
                drawSprite(gctx, cx + 2, cy, 1, 4);
            }
        }
        return top;
    }

    private static int drawOptionRow(Graphics g, int[] values, int y) {
        short itemH = layoutMetrics[65];
        // Null values give height 0, and anything else reports itemH whether drawn or not.
        if (values == null) {
            return 0;
        }
        int n = values.length;
        if (g != null) {
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
            g.setColor(GameCanvas.palette[20]);
            int fontH = GameCanvas.fonts[3].getHeight();
            // This centres three cells of width w with 3 px gaps. For example, w=20 gives 20 +
            // 2*23 = 66 px.
            int x = (GameCanvas.screenWidth - (layoutMetrics[144] + ((layoutMetrics[144] + 3) << 1))) / 2;
            int drawY = (GameCanvas.screenHeight - layoutMetrics[145]) / 2;
            for (int i = 0; i < n; i++) {
                // y is not advanced inside the loop, so either every cell is drawn or none is. The
                // row must also clear one button row plus 11 px at the panel bottom.
                if (y >= panelY && y + itemH <= panelY + panelHeight - (fontH + 2 + 2) - 11) {
                    // Digits before digitIndex use sprite set 15, and the rest use 14. A marker is
                    // drawn under the current digit.
                    if (i == digitIndex) {
                        drawSprite(g, x + i * (layoutMetrics[144] + 3), drawY + layoutMetrics[145] - 5, 14, 54);
                    }
                    if (i < digitIndex) {
                        // The sprite argument packs the value as value % 7 in the low four bits
                        // and value / 7 above them. For example, 17 becomes 3 | (2 << 4) = 35.
                        drawSprite(g, x + i * (layoutMetrics[144] + 3), drawY, 15, (values[i] % 7) | ((values[i] / 7) << 4));
                    } else {
                        drawSprite(g, x + i * (layoutMetrics[144] + 3), drawY, 14, (values[i] % 7) | ((values[i] / 7) << 4));
                    }
                }
            }
            GameCanvas.paintButtons(g);
        }
        return itemH;
    }

    static void dispatchAction(int action) {
        // The low byte selects the action, and bits 8–15 carry an argument for actions 13, 14 and
        // 15. For example, 0x0A0E (14 with 10) enters screen 10.
        switch (action & 0xFF) {
            case 2:
                instance.saveRecord(4);
                canvas.setState(3);
                instance.destroyApp(false);
                return;
            case 3:
                canvas.resumeGame();
                instance.isFinished = false;
                instance.changed = true;
                return;
            case 4:
                instance.saveCursor();
                instance.saveRecord(2);
                instance.statusText = null;
                lastMessages = null;
                if (canvas.paused) {
                    canvas.paused = false;
                }
                instance.isFinished = false;
                canvas.setState(4);
                navStack.removeAllElements();
                enterScreen(0);
                return;
            case 5:
                if (GameCanvas.overlayScreen != null) {
                    // loaded, initialized and the button switch are always set together. They are
                    // false when handing over to a canvas state and true when a menu screen is
                    // shown.
                    loaded = false;
                    initialized = false;
                    GameCanvas.switchButtons(false);
                    canvas.setState(28);
                    GameCanvas.overlayScreen.show();
                    return;
                }
                // With no overlay screen, this action does nothing.
                break;
            case 8:
                popState();
                return;
            case 9:
                saveFlags();
                if (isFlagSet(2)) {
                    stopAllSounds();
                }
                // Sound group 0 resumes only when flags 0 and 2 are both clear and the game is not
                // finished. Otherwise all sounds stop.
                if (!isFlagSet(0) && !isFlagSet(2)) {
                    if (!instance.isFinished && !isFlagSet(0)) {
                        playSoundGroup(0);
                    }
                } else {
                    stopAllSounds();
                }
                popState();
                return;
            case 10:
                loadFlags();
                popState();
                return;
            case 11:
                if (isFlagSet(0)) {
                    setFlag(5, 1);
                    saveFlags();
                }
                playSoundGroup(0);
                enterScreen(0);
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 12:
                stopAllSounds();
                setFlag(0, 1);
                saveFlags();
                enterScreen(0);
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 13:
                new LoadingScreen(canvas, (action >> 8) & 0xFF, -1);
                loaded = false;
                initialized = false;
                GameCanvas.switchButtons(false);
                return;
            case 14:
                if (!loaded) {
                    navStack.removeAllElements();
                    loaded = true;
                    initialized = true;
                    GameCanvas.switchButtons(true);
                }
                enterScreen((action >> 8) & 0xFF);
                return;
            case 15:
                loaded = false;
                initialized = false;
                GameCanvas.switchButtons(false);
                canvas.setState((action >> 8) & 0xFF);
                return;
            case 16:
                instance.lastKey = 0;
                int cellValue = screenItems[currentScreen][(selectedRow << 2) + 3];
                instance.boardHeight = (byte) cellValue;
                loaded = false;
                initialized = false;
                GameCanvas.switchButtons(false);
                canvas.setState(6);
                return;
            case 17:
                int playerValue;
                // When counter [1][7] equals flagMask, screen 16 is shown instead of starting
                // state 6.
                if ((playerValue = instance.counters[1][7]) == flagMask) {
                    enterScreen(16);
                    loaded = true;
                    initialized = true;
                    GameCanvas.switchButtons(true);
                    break;
                }
                loaded = false;
                initialized = false;
                GameCanvas.switchButtons(false);
                instance.lastKey = 0;
                canvas.setState(6);
                return;
            case 18:
                if (countGridRows() == 0) {
                    // screen, row and cursorY are pushed as one group in this order. Every push in
                    // this method follows the same order.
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
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 19:
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                enterScreen(11);
                return;
            case 20:
                clearGrid();
                instance.saveRecord(2);
                popState();
                enterScreen(37);
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 21:
                clearLowestRow();
                enterScreen(19);
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 23:
                // With lastKey2 at -1, the state is pushed but no new screen is entered.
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
                loaded = true;
                initialized = true;
                GameCanvas.switchButtons(true);
                return;
            case 25:
                runCurrentAction();
                return;
            case 28:
                int itemValue;
                // An item value of 0 keeps boardHeight unchanged. Any other value sets boardHeight
                // to 3 and becomes lastKey.
                if ((itemValue = screenItems[currentScreen][(selectedRow << 2) + 3]) == 0) {
                    int counterValue;
                    if ((counterValue = instance.counters[1][7]) != flagMask) {
                        loaded = false;
                        initialized = false;
                        GameCanvas.switchButtons(false);
                        instance.lastKey = 0;
                        canvas.setState(6);
                        break;
                    }
                    enterScreen(16);
                    loaded = true;
                    initialized = true;
                    GameCanvas.switchButtons(true);
                } else {
                    instance.boardHeight = 3;
                    loaded = false;
                    initialized = false;
                    GameCanvas.switchButtons(false);
                    instance.lastKey = (byte) itemValue;
                    canvas.setState(6);
                }
                return;
            case 30:
                // When this is reached from screen 26, popState runs before the current state is
                // pushed.
                if (currentScreen == 26) {
                    popState();
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                updateEntry(22, countUsed(gridB));
                enterScreen(22);
                return;
            case 31:
                if (currentScreen == 27) {
                    popState();
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                updateEntry(23, countUsed(gridB));
                enterScreen(23);
                return;
            case 32:
                // A full gridB leads to screen 26 from screen 20. On screen 21, the used count of
                // gridB is compared against gridC's length.
                if (currentScreen == 20 && countUsed(gridB) == gridB.length) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(26);
                    return;
                }
                if (currentScreen == 21 && countUsed(gridB) == gridC.length) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    enterScreen(27);
                    return;
                }
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                // Screens other than 20 and 21 get the state pushed and initCode run, but no
                // screen change.
                initCode();
                if (currentScreen == 20) {
                    resetStates();
                    enterScreen(24);
                    return;
                }
                if (currentScreen == 21) {
                    enterScreen(25);
                    return;
                }
                break;
            case 33:
                byte branch = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                if (currentScreen == 22) {
                    branchPath[0] = branch;
                    hintIndex = -1;
                } else {
                    hintIndex = 23;
                    branchPath[1] = branch;
                }
                // On screen 23, branch 0 stays on the current screen.
                if (currentScreen != 23 || branchPath[1] != 0) {
                    enterScreen(29);
                }
                return;
            case 34:
                int used;
                // hintIndex -1 means the selection came from screen 22 (gridB). Any other value
                // means gridC.
                if (hintIndex == -1) {
                    used = countUsed(gridB);
                } else {
                    used = countUsed(gridC);
                }
                if (used > 0) {
                    initCode();
                    if (hintIndex == -1) {
                        // removeMatching reads the row's first value from gridB, so it has to run
                        // before removeRow drops that row.
                        removeMatching(gridB[branchPath[0]][0]);
                        gridB = removeRow(branchPath[0], gridB);
                        currentBranch--;
                        instance.saveRecord(2);
                        enterScreen(24);
                        break;
                    }
                    gridC = removeRow(branchPath[1], gridC);
                    removeMatching(gridB[branchPath[1]][0]);
                    // Which gridB row is removed, and whether currentBranch drops, depends on how
                    // the two chosen indices compare.
                    if (branchPath[0] >= branchPath[1]) {
                        gridB = removeRow(branchPath[1] - 1, gridB);
                        currentBranch--;
                    } else {
                        gridB = removeRow(branchPath[1], gridB);
                    }
                    instance.saveRecord(2);
                    enterScreen(25);
                }
                return;
            case 35:
                // A free slot at index 0 goes straight to the editing screen 24. Otherwise the
                // list on screen 20 is shown.
                if (findFreeIndex(gridB) == 0) {
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedRow));
                    navStack.push(new Integer(cursorY));
                    initCode();
                    enterScreen(24);
                    return;
                }
                enterScreen(20);
                return;
            case 36:
                currentBranch = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                branchPath[0] = currentBranch;
                instance.counters[0][1] = (short) currentBranch;
                instance.counters[0][7] = gridB[currentBranch][0];
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                // codeDigits is cleared so that code entry on the next screen starts empty.
                codeDigits = null;
                enterScreen(30);
                // Music group 10 + defaultOption starts only while flag 0 is clear.
                if (!isFlagSet(0)) {
                    stopAllSounds();
                    playSoundGroup(10 + defaultOption);
                }
                return;
            case 37:
                byte entry = (byte) screenItems[currentScreen][(selectedRow << 2) + 3];
                branchPath[1] = entry;
                instance.counters[1][1] = (short) entry;
                instance.counters[1][7] = gridC[entry][0];
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedRow));
                navStack.push(new Integer(cursorY));
                codeDigits = null;
                enterScreen(31);
                if (!isFlagSet(0)) {
                    stopAllSounds();
                    playSoundGroup(10 + defaultOption);
                }
                return;
            case 38:
                navStack.removeAllElements();
                codeDigits = null;
                // The stack is emptied, and with no used gridB rows the main screen 0 is shown
                // instead of the list.
                if (countUsed(gridB) == 0) {
                    enterScreen(0);
                    return;
                }
                enterScreen(20);
                return;
            case 39:
                codeDigits = null;
                enterScreen(21);
                return;
            case 204:
                // The selected row's value on screen 0 is used as the image id.
                ImageBank.display(ImageBank.get(screenItems[0][(selectedRow << 2) + 3]));
                break;
        }
    }

    /**
     * This is a layout pass with null graphics: it sums item heights and registers touch buttons
     * as a side effect. It also stores the item count in fadeStep.
     */
    private static int measureItems(int screen) {
        int totalH = 0;
        int[] items = screenItems[screen];
        fadeStep = countItems(screen);
        Font f1 = GameCanvas.fonts[3];
        Font f2 = GameCanvas.fonts[3];
        f1.getHeight();
        f2.getHeight();
        int listIndex = 0;
        int buttonIndex = 0;
        int y = cursorY;
        for (int i = 0; i < fadeStep; i++) {
            String text = null;
            if (itemLabels != null && itemLabels[i] != null) {
                text = itemLabels[i];
            }
            int type = items[(i << 2) + 2];
            int h;
            switch (type) {
                // Types 1, 2, 3 and 108 take no height.
                case 1:
                    continue;
                case 2:
                    continue;
                case 3:
                    continue;
                case 108:
                    continue;
                case 50:
                    // Types 50 and 53 are measured but add nothing to the total. Only 52 adds
                    // height.
                    drawHeaderRow(null, text, 0);
                    continue;
                case 52:
                    h = drawHeaderRow(null, text, 0);
                    totalH += h;
                    y += h;
                    continue;
                case 53:
                    drawTitleRow(null, null, y);
                    continue;
                case 102:
                    h = drawListItem(null, text, y, i == selectedRow, buttonIndex);
                    GameCanvas.addButton(itemX, y - h, itemY, h, 0, i);
                    totalH += h;
                    buttonIndex++;
                    y += h;
                    continue;
                case 103:
                case 104:
                case 107:
                case 109:
                    // Text-block items take itemLines entries in item order, so itemLines needs
                    // one entry per such item, in that order.
                    String[] lines = itemLines[listIndex];
                    listIndex++;
                    h = drawTextBlock(null, lines, 0);
                    break;
                case 105:
                    h = drawOptionRows(null, (int) defaultOption, y);
                    break;
                case 110:
                    h = drawStatusRow(null, y);
                    break;

                default:
                    boolean selected = i == selectedRow;
                    h = drawMenuItem(null, text, y, items[(i << 2) + 3], selected);
                    int btnType = 0;
                    // Type 51 registers its button with type -1, and all other types use 0.
                    if (type == 51) {
                        btnType = -1;
                    }
                    // Screens 0 and 7 place the hit area above y, screens 22 and 23 centre it on
                    // y, and all other screens start it at y.
                    if (currentScreen != 0 && currentScreen != 7) {
                        if (currentScreen == 22 || currentScreen == 23) {
                            GameCanvas.addButton(itemX, y - h / 2, itemY, h, btnType, i);
                        } else {
                            GameCanvas.addButton(itemX, y, itemY, h, btnType, i);
                        }
                    } else {
                        GameCanvas.addButton(itemX, y - h, itemY, h, btnType, i);
                    }
            }
            totalH += h;
            y += h;
        }
        return totalH;
    }

    private static void resetScrollOffsets() {
        canvas.setScrollOffset(0, 0, 0);
        // Offset 0 resets to 0 and the others reset to -2. scrollPending makes the canvas apply
        // them.
        canvas.setScrollOffset(1, -2, 0);
        canvas.setScrollOffset(2, -2, 0);
        canvas.setScrollOffset(5, -2, 0);
        canvas.setScrollOffset(6, -2, 0);
        canvas.scrollPending = true;
    }

    private static void clampScrollX(int totalH, int totalWidth, int selected) {
        // Shifts cursorY so the span from totalH to totalH+totalWidth fits in the panel. For
        // example, panelY=20, panelHeight=200 and an item at 210 of height 30 give bottom 240, so
        // cursorY drops by 20.
        int bottom = totalH + totalWidth;
        int panelBottom = panelY + panelHeight;
        if (bottom > panelBottom) {
            int overflow = bottom - panelBottom;
            cursorY -= overflow;
            instance.changed = true;
        } else if (totalH < panelY) {
            int underflow = panelY - totalH;
            cursorY += underflow;
            instance.changed = true;
        }
        // The first selectable row always pins the view to the panel top, overriding the shift
        // above.
        if (selected == firstSelectableIndex(currentScreen)) {
            cursorY = panelY;
        }
    }

    private static int countItems(int screenIdx) {
        int count = 0;
        int[] items = screenItems[screenIdx];
        // Entries are 4 ints each (text id, ?, type, value). A trailing partial entry is not
        // counted.
        int len = items.length / 4;
        for (int i = 0; i < len; i++) {
            count++;
        }
        return count;
    }

    private static int countSpecialItems(int screen) {
        int count = 0;
        int[] items = screenItems[screen];
        int len = items.length / 4;
        int idx = 0;
        for (int i = 0; i < len; i++) {
            int type = items[idx + 2];
            idx += 4;
            // Types 100–199 are selectable rows.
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
        // A negative text id yields an empty string.
        if (textId >= 0) {
            str = getString(textId);
        }
        return str;
    }

    private static int firstSelectableIndex(int screen) {
        // Returns -1 when the screen has no selectable row.
        int result = -1;
        int pos = 0;
        int[] items = screenItems[screen];
        boolean done = false;
        while (!done) {
            int present = (pos << 2) + 2;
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
        // Returns -1 when no selectable row exists.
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
        // idx counts entries, so idx 2 starts at int 8.
        int pos = idx << 2;
        // pos may equal flat.length, which appends. Anything outside 0..flat.length is ignored.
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
        // Inserted entries always get type 101, which falls in the selectable range 100–199.
        neo[pos + 2] = 101;
        neo[pos + 3] = color;
        // screenItems[0] is replaced by a new array, so a reference taken earlier still sees the
        // old entries.
        screenItems[0] = neo;
    }

    static void moveSelection() {
        int fontHeight;
        if (currentScreen == 2 || currentScreen == 3 || currentScreen == 0
                || currentScreen == 16 || currentScreen == 9 || currentScreen == 1
                || currentScreen == 7) {
            // These screens step by the font height plus 4 px of padding, and the others by the
            // bare font height.
            fontHeight = (GameCanvas.fonts[3].getHeight() + 2 + 2);
        } else {
            fontHeight = GameCanvas.fonts[3].getHeight();
        }
        boolean specialItems = countSpecialItems(currentScreen) > 0;
        // Screens without selectable items never move the selection.
        if (specialItems) {
            int[] items = screenItems[currentScreen];
            int type = items[(selectedRow << 2) + 2];
            int itemCount = items.length / 4;
            // On scrolling text types, a press scrolls one step down while content is still
            // hidden, instead of moving the selection. It returns before resetScrollOffsets.
            if (type == 103 || type == 109 || type == 104 || type == 105 || type == 110) {
                int totalH = measureItems(currentScreen);
                int overflowH = totalH - panelY - panelHeight;
                if (-cursorY < overflowH) {
                    cursorY -= fontHeight;
                }
                // In muted mode, the selection jumps to firstBelowRow, or advances by one while
                // that is unset.
                if (isMuted) {
                    if (firstBelowRow < 0) {
                        selectedRow++;
                        return;
                    }
                    selectedRow = firstBelowRow;
                    return;
                }
                return;
            }
            selectedRow++;
            // The row is clamped to the last entry.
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
                    // search ends on a selectable row or on lastSelectable.
                    moveSelection();
                }
            }
        }
        resetScrollOffsets();
        measureItems(currentScreen);
    }

}

import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener
{
    private static short[][] bonusTable = { {43,1,55,25},
                                            {44,2,52,28},
                                            {45,3,53,31},
                                            {46,2,54,34} };

    private short lastKey2 = -1;
    public boolean changed = true;
    static boolean logoVisible = true;

    private static Object[] cache;
    private static Random random = new Random();
     
    public static short[] layoutMetrics;

    private static AudioPlayer audioPlayer;

    private static short musicVolume = 100;

    private short dirtyLeft = 0;
    private short dirtyTop = 0;
    private short dirtyBottom = 0;

    private short boardY = 0;

    private static short panelHeight2 = 100;
    private static void drawCornerIcon(Graphics g)
    {
        int x = GameCanvas.screenWidth -layoutMetrics[14] - 2;
        int y = GameCanvas.screenHeight -layoutMetrics[15];

        HG.drawSprite(g, x,y, 1,2);

        // States 15, 21 and 25 also get a bottom-left icon.
        if ( ( canvas.state == 15 ) ||
             ( canvas.state == 21 ) ||
             ( canvas.state == 25 ) )
        {
            HG.drawSprite(g, 2,y, 1,1);
        }
    }

    public byte direction = -1;

    private short[][][] layers;

    private short curIndex = -1;

    public byte aiStyle = 1;

    public byte maxLevel = 4;
    public byte startLevel = maxLevel;
    public int difficulty = 4;
    private int[] lastCell = {-1,-1};

    static int cursorY = 0;

    public boolean gameOver = false;
    public short cursorRow=0;
    static int totalHeight = 0;
    public long elapsed = 0;
    public long startTime = 0;

    private static int itemX = 0;

    static int panelY = 0;

    private static int itemY = 0;
    static int panelHeight = 0;
    static int currentScreen = -1;
    static int selectedRow = 0;
    static Stack navStack = new Stack();
    private static String[] itemLabels = null;
    private static String[][] itemLines = null;

    static int fadeStep = 0;

    private static byte[] checkStates;

    static int lastColumn = -1;

    static int bottomIconId = -1;
    private static int focusIndex = -1;
    private static int bottomIconArg = -1;

    Vector history = new Vector();

    private static boolean isMuted = false;
    private static boolean isLooping = false;
    private static boolean isDirty = false;
    private static int lastDrawnRow = 0;
    private static int firstBelowRow = -1;
    private static int maxIndex=-1;

    private static byte[] digitBuffer = new byte[7];

    public int[][] counters = new int[2][9];

    public static int[][] levelRows = null;

    private static int[] codeDigits;
    private static byte defaultOption = 0;
    private static int hintIndex = -1;

    static GameCanvas canvas = null;
    static HG instance = null;

    // each screen row holds four ints; the item type is in the third one
    static void stepSelection()
    {
        // Moves the selection one row up; rows of type 100 to 199 are the only ones it settles on.
        boolean isList = countSpecialItems(HG.currentScreen) > 0;
        int backupCursor = HG.selectedRow;
        int sizes;
        // These screens space rows by the font height plus 4 pixels; the others use the bare font
        // height.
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
            int[] data = HG.levelData[HG.currentScreen];
            // Rows are four ints each, so row r starts at r << 2. For example, row 3 keeps its
            // type at index 14.
            int action = data[(HG.selectedRow << 2) + 2];
            // Rows that are not text blocks or score tables just step up. They jump straight to
            // maxIndex when drawItems marked a text row above the selection.
            if ((action != 103) && (action != 109) && (action != 104) && (action != 105) && (action != 110))
            {
                if (((HG.maxIndex >= 0) && (HG.maxIndex < HG.selectedRow)))
                {
                    HG.selectedRow = HG.maxIndex;
                } else
                {
                    --HG.selectedRow;
                }
            }else
            {
                // Above a text block the view scrolls down by one row height first. The row
                // changes only once the content top has reached panelY.
                if(HG.cursorY < HG.panelY)
                {
                    HG.cursorY+=sizes;
                }else
                {
                    --HG.selectedRow;
                }
                // If only the scroll moved but drawItems saw a text block above the drawn rows,
                // the row is stepped as well.
                if((isLooping == true)&&(backupCursor == HG.selectedRow))
                {
                    --HG.selectedRow;
                }
            }
            int offset = firstSelectableIndex(HG.currentScreen);
            // Going above the first selectable row undoes this step and keeps the old row.
            if(HG.selectedRow < offset)
            {
                HG.selectedRow = backupCursor;
            }
            action = data[(HG.selectedRow << 2) + 2];
            // Landing on a non-action row (type 99 or less, or 200 and up) recurses to skip it.
            if(action <= 99 || action >= 200)
            {
                stepSelection();
            }            
        }
        // Sprites are reset and rows re-measured after every move, so the view matches the new
        // cursorY.
        resetSprites();
        measureItems(HG.currentScreen);
    }

    static void runCurrentAction()
    {
        // Does nothing when selectedRow is outside the row table.
        int rows = HG.levelData[HG.currentScreen].length >> 2;
        if ((HG.selectedRow < 0) || (HG.selectedRow >= rows))
        {
            return;
        }
        int[] data = HG.levelData[HG.currentScreen];
        int offset = HG.selectedRow << 2;
        int target = data[offset + 1];
        int place = data[offset + 3];
        int type = data[offset + 2];
        int _indexS = 0;
        int i = 0;       
        switch (type)
        {
            case 51:
            {
                return;
            }
            case 100:
            {
                // The push order is screen, row, cursorY; popState pops them in reverse, so the
                // two must stay in step.
                HG.navStack.push(new Integer(HG.currentScreen));
                HG.navStack.push(new Integer(HG.selectedRow));
                HG.navStack.push(new Integer(HG.cursorY));
                enterScreen(target);
                return;
            }
            case 101:
            {
                runCommand(target);
                return;
            }
            case 102:
            {
                // checkIndex ends as this row's position among the type 102 rows only, which is
                // its index in checkStates.
                int checkIndex = -1;
 
                for (i = 0; i <= HG.selectedRow; i++)
                {
                    data = HG.levelData[HG.currentScreen];
                    type = data[(i << 2) + 2];
                    if (type == 102)
                    {
                        ++checkIndex;
                    }
                }
                _indexS = countItems(HG.currentScreen);
                // A non-negative last column is a group number. Every check row in the same group
                // is set to 2 (off) before the chosen one is set to 1 (on), as in a radio group.
                if(place>=0)
                {
                    int listIndex=0;
                    for(i=0;i<_indexS;++i)
                    {
                        data = HG.levelData[HG.currentScreen];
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

                // This target-to-flag mapping mirrors the one enterScreen uses to build
                // checkStates. Targets 4 and 9 clear flags 3 and 6 rather than set them.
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

    /**
     * Every row is first measured with a null Graphics to get its height. It is drawn only if it
     * overlaps the band from panelY to panelY + panelHeight.
     */
    static void drawItems(Graphics g)
    {
        int type;
        if (HG.currentScreen == -1)
        {
            return;
        }
        int[] data = HG.levelData[HG.currentScreen];
        // Layout starts at cursorY, so a cursorY below panelY scrolls the content down.
        int offset = HG.cursorY;
        int rows = 0;
        int subIndex = 0;
        String label;

        // These markers are rebuilt on every pass, and stepSelection reads them to decide how far
        // to move.
        HG.isMuted = false;
        HG.isLooping = false;
        boolean flag = false;
        HG.isDirty = false;
        HG.firstBelowRow = -1;
        HG.maxIndex=-1;
        
        for (int row = 0; row < fadeStep; ++row) {
            type = data[(row << 2) + 2];
            if (type < 0) {
            } else {
                // A missing label is drawn as the text "null" instead of failing.
                if (HG.itemLabels == null) {
                    label = "null";
                } else if (HG.itemLabels[row] == null) {
                    label = "null";
                } else {
                    label = HG.itemLabels[row];
                }
                g.setClip(itemX, panelY, itemY, panelHeight);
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
                                canvas.setStyledPanel(2, itemX, top, itemY, height, 156);
                                canvas.drawPanelText(label, 2, font, g, GameCanvas.colors[5], GameCanvas.colors[6]);
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        break;
                    case 50:
                        drawTitleRow(g, label, HG.panelY);
                        break;
                    case 51:
                    {
                        if (instance.changed && logoVisible && g != null)
                        {
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (GameCanvas.logoImage != null)
                            {
                                int width = GameCanvas.logoImage.getWidth();
                                // Subtraction binds tighter than >>, so this centres the logo. For
                                // example, (240 - 100) >> 1 = 70. Anchor 20 is TOP | LEFT.
                                int x = GameCanvas.screenWidth - width >> 1;
                                g.drawImage(GameCanvas.logoImage, x, 2, 20);
                            }
                        }
                        break;
                    }
                    case 52:
                        offset += drawTitleRow(g, label, offset);
                        break;
                    case 53:
                        drawTextRow(g, (String) null, offset);
                        break;
                    case 103:
                    case 104:
                    case 107:
                    case 109:
                    {
                        // rows walks itemLines in the same row order enterScreen filled it. Adding
                        // a text type in one place and not the other would misalign every block
                        // after it.
                        String[] texts = HG.itemLines[rows];
                        rows++;
                        int height = drawTextBlock(null, texts, offset);
                        int shift = offset + height;
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawTextBlock(g, texts, offset);
                            flag = true;
                            if ((isDirty == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.isLooping = true;
                                maxIndex=row;
                            }
                        }
                        offset += height;
                        break;
                    }
                    case 105:
                    {
                        int height = drawBriefingOptions(null, defaultOption, offset);
                        int shift = offset + height;
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawBriefingOptions(g, defaultOption, offset);
                                flag = true;
                            if ((isDirty == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.isLooping = true;
                            }
                        }
                        offset += height;
                        break;
                    }
                    case 108:
                    {
                        int[] digits = HG.codeDigits;
                        // This item is measured and drawn at panelY and does not advance offset,
                        // so rows below it are not pushed down.
                        int shift = offset + drawCodeDigits(null, digits, HG.panelY);
                        int limit = (panelY + panelHeight);
                        if (((shift > panelY) && (offset < limit)))
                        {
                                drawCodeDigits(g, digits, HG.panelY);
                                flag = true;
                            if ((isDirty == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.isLooping = true;
                                maxIndex=row;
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
                            if ((isDirty == true) && (lastDrawnRow < HG.selectedRow))
                            {
                                HG.isLooping = true;
                                maxIndex=row;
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
                                height = drawListItem(null, label, offset, selected, subIndex);
                        } else
                        {
                                height = drawMenuItem(null, label, offset, data[(row << 2) + 3], selected);
                        }
                        HG.isDirty = true;
                        int shift = offset + height;
  
                        int limit = (panelY + panelHeight);
                        // The selected row is drawn even when it lies outside the visible band.
                        boolean drawAwhays=selected;
                    	
                        if ((((shift > panelY) && (offset < limit))) || drawAwhays)
                           {
                               if (type == 102) {
                                       drawListItem(g, label, offset, selected, subIndex++);
                               } else {
                                       int ssss=0;
                                       // On screens other than 0, 2 and 7, menu rows are drawn one
                                       // row height lower than they were measured.
                                       if((currentScreen!=0)&&(currentScreen!=2)&&(currentScreen!=7))
                                       {
                                           ssss=(GameCanvas.fonts[3].getHeight()+2+2);
                                       }
                                       if(offset>panelY-1)
                                       {
                                       drawMenuItem(g, label, offset+ssss, data[(row << 2) + 3], selected);
                                       }
                               }
                               // firstBelowRow records the first visible row under the selection,
                               // but only after a text or option block has been drawn in this
                               // pass.
                               if((flag==true)&&(row>HG.selectedRow))
                               {
                                       HG.isMuted = true;
                                       if (HG.firstBelowRow < 0)
                                       {
                                               HG.firstBelowRow = row;
                                       }
                               }
                               HG.isDirty = true;
                               HG.lastDrawnRow = row;
                           }
                        else if (type == 102)
                        {
                                ++subIndex;
                        }
                        offset += height;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Pops cursorY, row and screen, the reverse of the push in runCurrentAction. Row and cursorY
     * are set after enterScreen because enterScreen resets both. An empty stack does nothing.
     */
    static void popState()
    {
        if (navStack.empty() == false) {

            Integer reserved = (Integer) HG.navStack.pop();
            int savedCursorY = reserved.intValue();
            reserved = (Integer) HG.navStack.pop();
            int activeIndex = reserved.intValue();
            reserved = (Integer) HG.navStack.pop();
            HG.enterScreen(reserved.intValue());
            HG.selectedRow = activeIndex;
            HG.cursorY = savedCursorY;
        }
    }

    static void enterScreen(int screen)
    {
        instance.changed = true;
        // This looks at the screen being left, so it must run before currentScreen is overwritten.
        switch (HG.currentScreen)
        {
            case 21:
                hintIndex = -1;
                break;
            default:
                break;
        }
        itemLabels = null;
        HG.itemLines = null;
        fadeStep = 0;
        HG.currentScreen = screen;
        GameCanvas.resetTouchKeys(20);
        itemX = 10;
        panelY = GameCanvas.logoImage.getHeight() + 2 + 4;
        itemY = GameCanvas.screenWidth - 20;
        // Rounds the panel down to whole rows. For example, with a 320 screen, 40 logo, metric 30
        // and a 16 font: (320 - 46 - 32) / 20 * 20 = 240.
        panelHeight = (GameCanvas.screenHeight - (GameCanvas.logoImage.getHeight() + 2 + 4) - (layoutMetrics[15] + 2))
                / (GameCanvas.fonts[3].getHeight() + 2 + 2) * (GameCanvas.fonts[3].getHeight() + 2 + 2);
        switch (screen)
        {
            case 0:
                stopAllSounds();
                if (randomRange(0, 1) == 0)
                {
                    playSoundGroup(0);
                } else
                {
                    playSoundGroup(1);
                }
                // Screen 0 empties the back stack, so no back key is added there.
                navStack.removeAllElements();
                break;
            case 24:
            case 25:
                GameCanvas.prepareMapScreen();
                break;
            case 30:
            case 31:
                GameCanvas.prepareTutorialScreen();
                break;
            default:
                break;
        }
        resetSprites();
        // These screens start panel 0 at panelY; the others start it one row lower, leaving room
        // for a heading row.
        if ((HG.currentScreen != 0) && (HG.currentScreen != 2) && (HG.currentScreen != 3)
                && (HG.currentScreen != 16) && (HG.currentScreen != 7))
        {
            canvas.setPanel(0, itemX, panelY + (GameCanvas.fonts[3].getHeight() + 2 + 2), itemY, panelHeight);
        } else
        {
            canvas.setPanel(0, itemX, panelY, itemY, panelHeight);
        }
        canvas.setPanel(1, itemX, panelY, itemY, panelHeight);
        canvas.setPanel(5, itemX, panelY, itemY, panelHeight);
        cursorY = panelY;
        int[] data = HG.levelData[HG.currentScreen];
        fadeStep = countItems(screen);
        if ((itemLabels == null) || (itemLabels.length != fadeStep))
        {
            itemLabels = new String[fadeStep];
        }
        int textCount = 0;
        int listCount = 0;
        boolean hasActiveItems = false;
        bottomIconId = -1;
        lastColumn = -1;
        bottomIconArg = -1;
        focusIndex = -1;
        // Touch keys are at least 32 by 32 pixels, even when the sprite metrics are smaller.
        int keyWidth = Math.max(32, layoutMetrics[14]);
        int keyHeight = Math.max(32, layoutMetrics[15]);
        for (int row = 0; row < fadeStep; row++)
        {
            int type = data[(row << 2) + 2];
            switch (type)
            {
                case 2:
                {
                    getString(data[row << 2]);
                    lastColumn = data[(row << 2) + 1];
                    focusIndex = data[(row << 2) + 3];
                    // A type 2 row supplies the bottom-right soft key; a type 3 row supplies the
                    // bottom-left one.
                    GameCanvas.addTouchKey(GameCanvas.screenWidth - keyWidth - 2, GameCanvas.screenHeight - keyHeight,
                            keyWidth, keyHeight, 1, -7);
                    break;
                }
                case 3:
                {
                    getString(data[row << 2]);
                    bottomIconId = data[(row << 2) + 1];
                    bottomIconArg = data[(row << 2) + 3];
                    GameCanvas.addTouchKey(2, GameCanvas.screenHeight - keyHeight, keyWidth, keyHeight, 1, -6);
                    break;
                }
                case 102:
                    // Falls through on purpose, so check rows also get a label.
                    listCount++;
                default:
                    itemLabels[row] = itemText(screen, row);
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
            // Rows of type 100 to 149 count as active. A screen with such rows but no type 2 row
            // gets a default right key below.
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
            for (int row = 0; row < fadeStep; row++)
            {
                if (data[(row << 2) + 2] == 102)
                {
                    int option = data[(row << 2) + 1];
                    // 1 means checked and 2 unchecked. Options not listed stay unchecked.
                    int state = 2;
                    switch (option)
                    {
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
            for (int row = 0; row < fadeStep; row++)
            {
                int type = data[(row << 2) + 2];
                // itemLines is filled in row order for types 103, 104, 107 and 109, matching the
                // rows counter in drawItems. A type 104 with an unlisted text id stores null.
                if ((type != 103) && (type != 109) && (type != 107))
                {
                    if (type == 104)
                    {
                        int textId = data[(row << 2) + 1];
                        Font font = GameCanvas.fonts[3];
                        int width = itemY - 11;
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
                                lines = wrapText(buffer.toString(), font, itemY - 10);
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
                    HG.itemLines[lineIndex] = wrapText(itemText(screen, row), GameCanvas.fonts[3], itemY - 11);
                    lineIndex++;
                }
            }
        }
        totalHeight = measureItems(screen);
        if ((lastColumn == -1) && hasActiveItems)
        {
            lastColumn = 25;
            getString(50);
            focusIndex = 1;
            GameCanvas.addTouchKey(GameCanvas.screenWidth - keyWidth - 2, GameCanvas.screenHeight - keyHeight,
                    keyWidth, keyHeight, 1, -7);
        }
        // A back key is added only when there is a screen to return to.
        if ((bottomIconId == -1) && (navStack.size() > 0))
        {
            bottomIconId = 8;
            getString(27);
            bottomIconArg = 2;
            GameCanvas.addTouchKey(2, GameCanvas.screenHeight - keyHeight, keyWidth, keyHeight, 1, -6);
        }
        // Selection starts on the first selectable row, with cursorY at the panel top.
        selectedRow = firstSelectableIndex(screen);
    }

    public static void initUnitStats()
    {

        // Each row follows the layout of newStatRow: two -1 slots, a sprite id, then a frame
        // state.
        levelRows = new int[11][];
        levelRows[0] = newStatRow(39, 0);
        levelRows[1] = newStatRow(41, 0);
        levelRows[2] = newStatRow(23, 0);
        levelRows[3] = newStatRow(26, 0);
        levelRows[4] = newStatRow(29, 0);
        levelRows[5] = newStatRow(32, 0);
        levelRows[6] = newStatRow(23, 0);
        levelRows[7] = newStatRow(23, 0);
        levelRows[8] = newStatRow(3, 0);
        levelRows[9] = newStatRow(5, 0);
        levelRows[10] = newStatRow(24, 0);

        setFrameState(levelRows[0], 10);
        setFrameState(levelRows[2], 6);
        setFrameState(levelRows[3], 7);
        setFrameState(levelRows[4], 8);
        setFrameState(levelRows[5], 9);

        setFrameState(levelRows[8], 1);
        setFrameState(levelRows[9], 2);
        setFrameState(levelRows[10], 5);

    }

    // the second argument is not stored; the last column always starts at 0
    private static int[] newStatRow(int spriteId, int frame)
    {
        int[] targetSizes = new int[4];
        targetSizes[0] = -1;
        targetSizes[1] = -1;
        targetSizes[2] = spriteId;

        targetSizes[3] = 0;
        return targetSizes;
    }


    private static void loadFlags()
    {
        // A stored record of the wrong length is replaced by zeros in memory and is not written
        // back.
        if (recordStoreExists(1) == true)
        {
            digitBuffer = readRecord(1);
            if (digitBuffer.length != 7) {
                digitBuffer = new byte[7];
                return;
            }
        } else
        {
           // First run: flags 3 and 5 start set and the defaults are saved at once.
           digitBuffer[0]= 0;
           digitBuffer[1]= 0;
           digitBuffer[2]= 0;
           digitBuffer[5]= 01;
           digitBuffer[3]= 01;
           digitBuffer[4]= 0;
            saveFlags();
        }
    }

    private static void saveFlags()
    {
        writeRecord(1, digitBuffer);
    }

    // flags 1, 2 and 5 exclude each other; setting flag 0 clears all three
    private static void setFlag(int flag, int state)
    {
        // Values other than 0 and 1 are ignored.
        if ((flag < -1) || (flag >= digitBuffer.length)) {
            return;
        }
        if ((state != 0) && (state != 1)) {
            return;
        }
        if ((flag == 1) && (state == 1))
        {
            digitBuffer[1] = 1;
            digitBuffer[2] = 0;
            digitBuffer[5] = 0;
            return;
        }
        if ((flag == 2) && (state == 1))
        {
            digitBuffer[1] = 0;
            digitBuffer[2] = 1;
            digitBuffer[5] = 0;
            return;
        }
        // Flag 0 has no byte of its own in use. Setting it clears 1, 2 and 5, while clearing 1, 2
        // or 5 touches only that byte.
        if ((flag == 0) && (state == 1))
        {
            digitBuffer[1] = 0;
            digitBuffer[2] = 0;
            digitBuffer[5] = 0;
            return;
        }
        if ((flag == 5) && (state == 1))
        {
            digitBuffer[1] = 0;
            digitBuffer[2] = 0;
            digitBuffer[5] = 1;
            return;
        }        
        digitBuffer[flag] = (byte) state;
    }

    public static boolean isFlagSet(int slotIndex)
    {
        if ((slotIndex < -1) || (slotIndex >= digitBuffer.length)) {
            return false;
        }
        // Flag 0 reads as set exactly when none of 1, 2 and 5 are, so the four behave as a single
        // choice.
        if (slotIndex==0)
        {
            return (digitBuffer[1]==0)&&(digitBuffer[2]==0)&&(digitBuffer[5]==0);
        }
        if (digitBuffer[slotIndex] == 1) {
            return true;
        }
        return false;
    }


public final void drawBackground(Graphics g)
{
    // Drawn back to front: ground first, then the sprites layered over it.
    drawGround(g, GameCanvas.screenHeight);

    HG.drawSprite(g,0, GameCanvas.screenHeight-layoutMetrics[25],2, 0);
    HG.drawSprite(g,0, GameCanvas.screenHeight-layoutMetrics[25],levelRows[8][2],levelRows[8][3]);
    HG.drawSprite(g,0, GameCanvas.screenHeight-layoutMetrics[25],levelRows[9][2],levelRows[9][3]);
    HG.drawSprite(g,GameCanvas.screenWidth-layoutMetrics[44]/2, GameCanvas.screenHeight-layoutMetrics[375],4, 0);

}

private static void drawGround(Graphics g, int screenHeight)
{
    g.setClip(0,0,GameCanvas.screenWidth, screenHeight);

    // Two strips sit at the bottom and the tiled area fills upward from them until it passes the
    // top edge.
    int top = screenHeight-layoutMetrics[375];
    int top2 = top-layoutMetrics[365];

    int sansTopY = top2-layoutMetrics[355];
    int stepX = layoutMetrics[354];
    // Columns are metric 354 wide. For example, a 240 screen with 64-wide tiles needs columns at
    // 0, 64, 128 and 192.
    for (int x = 0; x < GameCanvas.screenWidth; x += stepX) {
        for (int y = sansTopY; y > 0-layoutMetrics[355]; y -= layoutMetrics[355]) {
            HG.drawSprite(g,x,y,35, 0);
        }
        HG.drawSprite(g,x,top2, 36, 0);
        HG.drawSprite(g,x,top,37, 0);
    }
}

}

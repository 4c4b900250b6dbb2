import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener
{
    private short scrollY=0;
    public long startTime=0;
    Vector history = new Vector();
    private short[][][] board;
    public int[][] counters = new int[2][9];
    public byte direction=-1;
    public byte lastKey=-1;
    private short cellSize = 0;
    private short curIndex = -1;
    public byte direction2=-1;
    public short speed = 1;
    private static short[][] iconSizes = {{24, 2, 6}, {27, 3, 7}, {30, 4, 8}, {33, 5, 9}};
    private static short[][] bonusTable = {{43, 1, 55, 25}, {44, 2, 52, 28}, {45, 3, 53, 31}, {46, 2, 54, 34}};
    public static int [][]rowIds = null;
    private static Object []cache;
    public static int [][]playerMap;
    public static byte []buffer;
    private static int []heights;
    public static long []playerTimes;
    public static int recordCount = 0;
    static boolean busy = false;
    // Current sprite clip area: edges, then clip width and height
    private static int clipTop;
    private static int clipLeft;
    private static int clipRight;
    private static int clipBottom;
    private static int anchorX;
    private static int anchorY;
    public static short[] layoutMetrics;
    private static int itemX = 0;
    static int panelY = 0;
    private static int itemY = 0;
    static int panelHeight = 0;
    static int currentScreen = -1;
    static int selectedRow = 0;
    private static byte[] checkStates;
    private static int[] codeDigits;
    private static int[][] gridA;
    private static int[][] gridB;
    private static int[][] gridC;
    private static int[][] gridD;
    public static int flagMask = 99;
    static GameCanvas canvas = null;
    static HG instance = null;

    public static void playPendingRecords()
    {
        // busy is cleared before the sounds start. Every record with status 3 plays the sound
        // group stored in heights.
        busy = false;

        for(int i = 0; i < recordCount; i++)
        if(buffer[i] == 3)
        {
            int groupId;
            playSoundGroup(groupId = heights[i]);
        }
    }

    public static int findRecordIndex(int type)
    {
        int result = -1;

        // playerMap column 0 is searched first and the first match wins. rowIds is tried only when
        // playerMap has no match, and the result is -1 when neither matches.
        for(int i = 0; i < recordCount; i++)
        if(playerMap[i][0] == type)
        {
            result = i;
            break;
        }

        if(result == -1)
        for(int i = 0; i < recordCount; i++)
        if(rowIds[i][0] == type)
        {
            return i;
        }

        return result;
    }

    public static int getRecordType(int typeId)
    {
        int index = findRecordIndex(typeId);
        // Stays -1 when no record has this type.
        byte status = -1;

        if (index >= 0)
        {
            status = buffer[index];
        }

        return status;
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * The argument is ignored; the height always comes from font 2.
     */
    public static int getLineHeight(int unused)
    {
        int h;
        return h = GameCanvas.fonts[2].getHeight();
    }

    public static void loadImages()
    {
        int cacheIndex = GameCanvas.loadingScreen.progress;

        // Each image has 10 descriptor entries; entry 9 tells whether it is needed
        for (int i = 0; i < tileImages.length; ++i)
        {
            if (layoutMetrics[i * 10 + 9] == 0)
            {
                tileImages[i] = null;
            }
        }
        
        // Unneeded images are dropped in a separate pass first, so their memory is free before any
        // new image loads. An entry 9 value other than 0 or 1 leaves the slot as it is.
        for (int i = 0; i < tileImages.length; ++i)
        {
            if (layoutMetrics[i * 10 + 9] == 1)
            {
                if (tileImages[i] == null)
                {
                    short assetId = layoutMetrics[i * 10 + 0];
                    if (assetId != -1)
                    {
                        try
                        {
                            String path;
                            // Ids are zero-padded to three digits: 7 loads /007.png and 42 loads
                            // /042.png.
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
                            tileImages[i] = img;
                            
                            if (img != null)
                            {
                                int layoutIdx = i * 10;
                                // Frame size is the sheet size divided by the column and row
                                // counts. A 96x40 sheet with 6 columns and 2 rows gives 16x20
                                // frames.
                                layoutMetrics[layoutIdx + 4] = (short)(img.getWidth() / layoutMetrics[layoutIdx + 1]);
                                layoutMetrics[layoutIdx + 5] = (short)(img.getHeight() / layoutMetrics[layoutIdx + 2]);
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed load is printed, the slot stays null, and loading goes on
                            // with the next image.
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // Progress runs linearly from its starting value toward 100: start 40, 30 images and i
            // = 15 give 70. The yield lets the loading screen repaint.
            GameCanvas.loadingScreen.progress = (100 - cacheIndex) * i / tileImages.length + cacheIndex;
            Thread.yield();
        }
    }

    public static void drawSprite(Graphics g, int x, int y, int spriteId, int frameIndex)
    {
        // Returning here leaves the caller's clip untouched. A null image or frame -1 returns with
        // the clip already reset to the full screen.
        if (spriteId == -1)
        {
            return;
        }

        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;

        clipTop = 0;
        clipLeft = 0;
        clipRight = width;
        clipBottom = height;
        anchorX = width;
        anchorY = height;
        
        // Any clip the caller set is replaced by the full screen, so sprites are bounded only by
        // the screen edges. After a draw, g is left clipped to the frame rectangle.
        setClipRect(g, clipLeft, clipTop, anchorX, anchorY);
        
        Image texture;
        if ((texture = tileImages[spriteId]) != null && frameIndex != -1)
        {
            // Each sprite owns ten layoutMetrics entries: 0 asset id, 1 and 2 sheet columns and
            // rows, 3 anchor flags, 4 and 5 frame width and height, 6 and 7 draw offset, 9 whether
            // it must be loaded. So layoutMetrics[144] and [145] elsewhere are sprite 14's frame
            // size, [84] and [85] sprite 8's, [244] and [245] sprite 24's.
            int base = spriteId * 10;
            short flags = layoutMetrics[base + 3];
            // Frame column in the low nibble, frame row in the next one
            int frameCol = frameIndex & 15;
            int frameRow = frameIndex >> 4 & 15;
            int adjustedX = layoutMetrics[base + 4];
            int adjustedY = layoutMetrics[base + 5];
            int textureOffsetX = adjustedX * frameCol;
            int textureOffsetY = adjustedY * frameRow;

            // Bits follow the Graphics anchor constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
            // Centring wins over right or bottom.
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

            int drawX = x + layoutMetrics[base + 6];
            int drawY = y + layoutMetrics[base + 7];
            int spriteRight = drawX + adjustedX;
            int spriteBottom = drawY + adjustedY;

            // Only frames lying wholly off screen are skipped; a frame touching an edge is still
            // drawn, cut to the screen.
            if (drawX > clipRight || drawY > clipBottom || spriteRight < clipLeft || spriteBottom < clipTop)
            {
                return;
            }

            int sampleX = drawX;
            int sampleY = drawY;
            int sampleWidth = adjustedX;
            int sampleHeight = adjustedY;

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
                // drawX, drawY. Anchor 20 is TOP|LEFT. Frame 0x21 with 16x20 frames draws the
                // sheet 16 pixels left and 40 up.
                g.drawImage(texture, drawX - textureOffsetX, drawY - textureOffsetY, 20);
            }
        }
    }

    /**
     * state holds the animation id, the position in its moveTable row, the value from entry 0, and
     * the current frame. A row is [next, follow-up or -2, frames...], so frames start at index 2
     * and state[1] starts there.
     */
    public static void setFrameState(int[] state, int animId)
    {
        if (animId != -1)
        {
            short[] table = moveTable[animId];
            // Set before the random branch and then overwritten by the chosen animation.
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
        if ((animId = state[0]) != -1)
        {
            short[] table = moveTable[animId];
            int step = state[1];
            // Past the last frame the animation continues with the one in table[1]. If that is -1,
            // state[0] becomes -1 and state[3] keeps the last frame.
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

    /**
     * Returns the row step, font height plus 4, even when g or text is null, so callers can
     * measure rows without drawing.
     */
    private static int drawListItem(Graphics g, String text, int y, boolean selected, int index)
    {
        Font font;
        int itemHeight = (font = GameCanvas.fonts[3]).getHeight();
        int padY = 2;
        int rowHeight = itemHeight + padY;
        int rowExtra = 2;
        int rowStep = rowHeight + rowExtra;
        // The marker square is half the row height, centred vertically: a 14-pixel font gives a
        // 16-pixel row and an 8-pixel marker at y + 4.
        int markerHeight = rowHeight >> 1;
        int markerX = itemX + 5;
        int markerY = y + (rowHeight - markerHeight >> 1);
        int textX = markerX + markerHeight + 10;

        if (g != null && text != null)
        {
            // itemY is used as the clip and layout width here.
            g.setClip(itemX, panelY, itemY, panelHeight);

            // The selected row is drawn with no visibility test and always updates the scroll
            // through clampScrollX.
            if (selected)
            {
                canvas.setItemLayout(1, textX, y, itemY - textX, rowHeight, 409);
                canvas.drawScrollingText(text, 1, font, g, GameCanvas.palette[15], GameCanvas.palette[16]);
                clampScrollX(y, rowStep, selectedRow);
            }
            else
            {
                g.setClip(itemX, panelY, itemY, panelHeight);

                if (y > -rowStep && y <= GameCanvas.screenHeight)
                {
                    canvas.setItemLayout(0, textX, y, itemY - textX, rowHeight, 409);
                    canvas.drawScrollingText(text, 0, font, g, GameCanvas.palette[10], GameCanvas.palette[12]);
                }
            }

            if (y > -rowStep && y <= GameCanvas.screenHeight)
            {
                g.setClip(itemX, panelY, itemY, panelHeight);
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

                if (checkState == 1)
                {
                    g.setColor(GameCanvas.palette[3]);

                    // The check fill is inset 2 pixels on every side, so an 8-pixel box gets a
                    // 4-pixel fill. Smaller boxes are filled whole.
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

    private static int drawTitleRow(Graphics g, String title, int y)
    {
        Font font;
        int height = (font = GameCanvas.fonts[1]).getHeight();
        int pad = 2;
        int rowHeight = height + pad;
        String label = null;

        if (g != null)
        {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            byte state;
            // menuTable holds four entries per item, and entry 3 selects the label. Other values
            // draw no label, but the row height is still returned.
            if ((state = (byte) menuTable[currentScreen][(selectedRow << 2) + 3]) == 1)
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
                int scrollX = layoutMetrics[24];
                int w = GameCanvas.screenWidth - (layoutMetrics[24] << 1);
                canvas.setItemLayout(6, scrollX, y + rowHeight, w, GameCanvas.fonts[1].getHeight(), 156);
                canvas.drawScrollingText(label, 6, font, g, GameCanvas.palette[52], GameCanvas.palette[53]);
            }
        }

        return rowHeight;
    }

    private static int drawMenuItem(Graphics g, String label, int y, int index, boolean selected)
    {
        Font font18 = GameCanvas.fonts[3];
        // Left edge of three icons of width layoutMetrics[144] centred on the screen: 240 wide
        // with 20-pixel icons gives 90.
        int centerX = (GameCanvas.screenWidth - (layoutMetrics[144] + (layoutMetrics[144] << 1))) / 2;
        int colorIndex = 15;
        int itemHeight;
        if (currentScreen == 22 || currentScreen == 23)
        {
            itemHeight = layoutMetrics[145];
        }
        else
        {
            itemHeight = font18.getHeight();
        }
        itemHeight += 2;
        int rowHeight = itemHeight + 2;
        int halfSpace = 0;
                
        if (g != null)
        {
            if ((currentScreen == 0) || (currentScreen == 2) || (currentScreen == 3) || (currentScreen == 16) || (currentScreen == 7))
            {
                // These screens clip from just above the panel. The rest start one header row
                // (font height + 4) lower, so the header is not overdrawn.
                g.setClip(0, panelY - 1, GameCanvas.screenWidth, panelHeight);
            }
            else
            {
                g.setClip(0, panelY - 1 + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, panelHeight);
            }

            if (selected)
            {
                int colorIndex2 = 16;
                // Compared by reference, so only the String instance getString(67) returns picks
                // colours 25 and 26.
                if (label == getString(67))
                {
                    colorIndex = 25;
                    colorIndex2 = 26;
                }
                // Packed flag code: one flag per byte
                int iconW = 0;
                int mask = 0;
                short spriteIconW = layoutMetrics[144];
                if (currentScreen == 22)
                {
                    mask = iconW = gridB[index][0];
                }
                else if (currentScreen == 23)
                {
                    mask = iconW = gridC[index][0];
                }

                if ((currentScreen == 22) || (currentScreen == 23))
                {
                    // The first icon is dropped only when the whole packed value equals flagMask.
                    // The other two then shift left by half an icon width so the pair stays
                    // centred.
                    if (mask != flagMask)
                    {
                        int flag = mask & 0xff;
                        // A flag number becomes a frame on a seven-column sheet: flag 10 gives
                        // column 3, row 1, frame 0x13.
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
                    // Arrows (sprite 8) sit 5 pixels outside the three-icon strip, centred on the
                    // icon height. Only the selected row gets them.
                    drawSprite(g, centerX - layoutMetrics[84] - 5, y + (layoutMetrics[145] - layoutMetrics[85]) / 2, 8, 0);
                    drawSprite(g, centerX + (layoutMetrics[144] + (layoutMetrics[144] << 1)) + 5, y + (layoutMetrics[145] - layoutMetrics[85]) / 2, 8, 0);
                }
                else if (index > 0 && (index >> 8 & 0xff) == 255)
                {
                    // An index with bits 8 to 15 all set carries an ImageBank id in its low byte:
                    // 0xFF05 draws image 5.
                    int imgX = 0;
                    short alignFlags = canvas.itemData[4];
                    boolean centerIcon = (alignFlags & 4) == 4;
                    boolean leftIcon = (alignFlags & 1) == 1;
                    int iconShiftW = 1;
                    if (centerIcon)
                    {
                        iconShiftW = 2;
                        // Centres icon (16), gap (2) and label together: a 60-pixel label on a 240
                        // screen puts the icon at 120 - 39 = 81. The text then starts 9 pixels in
                        // instead of 18.
                        imgX = (GameCanvas.screenWidth / 2 - (16 + font18.stringWidth(label) + 2) / iconShiftW);
                    }
                    else if (leftIcon)
                    {
                        imgX = itemX;
                    }

                    Image img = ImageBank.getImage(index & 0xff);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Anchor 6 is LEFT|VCENTER, so the icon is centred on the row's middle.
                    g.drawImage(img, imgX, y + rowHeight / 2, 6);

                    canvas.setItemLayout(1, itemX + 18 / iconShiftW, y, itemY, itemHeight, 412);
                    canvas.drawScrollingText(label, 1, font18, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                }
                else
                {
                    canvas.setItemLayout(1, itemX, y, itemY, itemHeight, 412);
                    canvas.drawScrollingText(label, 1, font18, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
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
                    short spriteIconW = layoutMetrics[144];
                    if (currentScreen == 22)
                    {
                        mask = iconW = gridB[index][0];
                    }
                    else if (currentScreen == 23)
                    {
                        mask = iconW = gridC[index][0];
                    }

                    if ((currentScreen == 22) || (currentScreen == 23))
                    {
                        if (mask != flagMask)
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
                            imgX = (GameCanvas.screenWidth / 2 - (16 + font18.stringWidth(label) + 2) / iconShiftW);
                        }
                        else if (leftIcon)
                        {
                            imgX = itemX;
                        }

                        Image img = ImageBank.getImage(index & 0xff);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(img, imgX, y + rowHeight / 2, 6);

                        canvas.setItemLayout(0, itemX + 18 / iconShiftW, y, itemY, itemHeight, 412);
                        canvas.drawScrollingText(label, 0, font18, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                    }
                    else
                    {
                        canvas.setItemLayout(0, itemX, y, itemY, itemHeight, 412);
                        canvas.drawScrollingText(label, 0, font18, g, GameCanvas.palette[colorIndex], GameCanvas.palette[colorIndex2]);
                    }
                }
            }
        }

        if (selected)
        {
            clampScrollX(y, rowHeight, selectedRow);
        }

        return rowHeight;
    }

    private static int drawOptionRows(Graphics g, int rowType, int totalHeight)
    {
        int rowHeight = layoutMetrics[145] + 2;
        int gridVal = 0;
        int data = 0;
        int centerX = (GameCanvas.screenWidth - (layoutMetrics[144] + (layoutMetrics[144] << 1))) / 2;
        int halfSpace = 0;
        // Half the space left above the button once totalHeight is placed, less sprite 23's y
        // offset. Screen 320, button 40, totalHeight 100, rowHeight 22 and offset 0 give (140 -
        // 100 + 22) / 2 = 31 and startY 109. The button top, startY + iconVal, is always the
        // centred 140.
        int iconVal = ((GameCanvas.screenHeight - layoutMetrics[245]) / 2 - totalHeight + rowHeight - layoutMetrics[237]) / 2;
        int startY = (GameCanvas.screenHeight - layoutMetrics[245]) / 2 - iconVal;
        
        // Registered only while slot 2 is empty, so repeated calls keep the first position. This
        // runs even when g is null.
        if ((currentScreen == 30 || currentScreen == 31) && GameCanvas.isSlotEmpty(2))
        {
            short w = layoutMetrics[244];
            short h = layoutMetrics[245];
            GameCanvas.setSpecialButton(2, (GameCanvas.screenWidth - layoutMetrics[244]) / 2, startY + iconVal, w, h, 6, -6);
        }

        if (g != null)
        {
            short spriteIconW = layoutMetrics[144];

            // Flag code packed as one byte per flag
            if (codeDigits != null)
            {
                // Digits are added into bytes 0, 1 and 2, so each must stay within 0..255 or it
                // spills into the next. Digits 3, 10, 5 give 3 + 2560 + 327680 = 330243.
                data = gridVal = codeDigits[0] + (codeDigits[1] << 8) + (codeDigits[2] << 16);
            }
            else if (currentScreen == 30)
            {
                data = gridVal = gridB[instance.counters[0][1]][0];
            }
            else if (currentScreen == 31)
            {
                data = gridVal = gridC[instance.counters[1][1]][0];
            }

            if (data != flagMask)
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

            // iconSizes[rowType][0] is a sprite id; sprite id - 1 is then drawn on top at the same
            // spot.
            drawSprite(g, (GameCanvas.screenWidth - layoutMetrics[244]) / 2, startY + iconVal, iconSizes[rowType][0], 0);
            drawSprite(g, (GameCanvas.screenWidth - layoutMetrics[244]) / 2, startY + iconVal, iconSizes[rowType][0] - 1, 0);

            if (gridD[rowType][1] == -1)
            {
                int noX = (GameCanvas.screenWidth - layoutMetrics[244]) / 2 + (layoutMetrics[244] - layoutMetrics[114]) / 2;
                // Sprite 11 is centred on the button using its frame size, layoutMetrics[114] and
                // [115].
                int noY = startY + iconVal + (layoutMetrics[245] - layoutMetrics[115]) / 2;
                drawSprite(g, noX, noY, 11, 0);
            }

            GameCanvas.paintButtons(g);
        }

        return iconVal + 5 + rowHeight;
    }

    private static int drawScoreTable(Graphics g, int y)
    {
        Font fontLabel = GameCanvas.fonts[1];
        int rows = countGridRows();
        // Used as the height when g is null: each row takes a header line plus sprite 6's frame
        // height.
        int totalHeight = rows * (GameCanvas.fonts[3].getHeight() + 2 + 2 + layoutMetrics[65]);

        if (g != null)
        {
            String emptyMsg = getString(47);
            if (countGridRows() == 0)
            {
                canvas.setItemLayout(6, 0, y + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, GameCanvas.fonts[1].getHeight(), 156);
                canvas.drawScrollingText(emptyMsg, 6, fontLabel, g, GameCanvas.palette[35], GameCanvas.palette[0]);
                // An empty table reports half the panel height instead of the row estimate.
                totalHeight = panelHeight / 2;
            }
            else
            {
                HG owner = HG.instance;
                int lastRow = gridA.length - 1;
                int center = (GameCanvas.screenWidth - layoutMetrics[94] - (layoutMetrics[64] + (layoutMetrics[64] + 1 << 1) << 1)) / 4 / 2;
                int panelTop = panelY + layoutMetrics[105] / 3;
                int starOffsetY = layoutMetrics[75] - layoutMetrics[95];
                int panelWidth = GameCanvas.screenWidth;
                int panelX = 0;

                // Snap the panel to whole cells when little space is lost
                if (panelWidth % layoutMetrics[104] < layoutMetrics[104] / 3)
                {
                    // A 240-pixel width with 47-pixel cells leaves 5, which is under 15, so the
                    // panel shrinks to 235 at x 2.
                    panelWidth = panelWidth / layoutMetrics[104] * layoutMetrics[104];
                    panelX = (GameCanvas.screenWidth - panelWidth) / 2;
                }

                int panelScoreTableTop = panelTop + (GameCanvas.fonts[3].getHeight() + 2 + 2);

                owner.drawPanel(g, (String []) null, 10, panelX, panelScoreTableTop, panelWidth, panelHeight - (layoutMetrics[15] + 2), -1);

                int rightX = GameCanvas.screenWidth - (layoutMetrics[64] + (layoutMetrics[64] + 1 << 1)) - (GameCanvas.screenWidth - (layoutMetrics[244] << 1)) / 4;
                int rowY = 3 * (layoutMetrics[105] / 3) + (GameCanvas.fonts[3].getHeight() + 2 + 2) + y;

                int rowIndex = 0;
                int validRowCount = 0;
                Font indexFont = GameCanvas.fonts[3];
                String indexDigits = "10.";
                int indexHeight = indexFont.getHeight();
                // The width of "10." reserves room for two-digit numbers so all rows line up.
                int indexWidth = indexFont.stringWidth(indexDigits);
                int textOffsetY;

                if ((textOffsetY = (indexHeight - layoutMetrics[75]) / 2) < 0)
                {
                    textOffsetY = -textOffsetY;
                }

                while (rowIndex <= lastRow)
                {
                    // Rows with -1 in column 0 or 2 are skipped and take no number.
                    if ((gridA[rowIndex][0] != -1) && (gridA[rowIndex][2] != -1))
                    {
                        validRowCount++;
                        // Numbering and rowY also advance for rows outside the panel, so numbers
                        // and positions stay fixed while scrolling.
                        if (rowY + layoutMetrics[65] > panelY && rowY < panelY + panelHeight - (layoutMetrics[15] + 2) && rowY > panelScoreTableTop)
                        {
                            String indexText = Integer.toString(validRowCount) + ".";

                            canvas.setItemLayout(5, center, rowY - textOffsetY, indexWidth, indexHeight, 156);
                            canvas.drawScrollingText(indexText, 5, indexFont, g, GameCanvas.palette[58], GameCanvas.palette[3]);
                            drawCell(g, gridA[rowIndex][0], center + indexWidth, rowY);
                            drawCell(g, gridA[rowIndex][2], rightX, rowY);
                            drawSprite(g, GameCanvas.screenWidth / 2 + indexWidth / 2, rowY + starOffsetY, 9, 0);

                            rowY += layoutMetrics[65] + layoutMetrics[65] / 2 / 2;

                            owner.drawStatPair(g, gridA[rowIndex][1], gridA[rowIndex][3], GameCanvas.screenWidth / 2 + indexWidth / 2, rowY);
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
            int totalHeight = lineH * lineCount + 11;

            if (g != null)
            {
                int yStart = y;
                g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
                instance.drawPanel(g, (String []) null, 10, 0, panelY + (GameCanvas.fonts[3].getHeight() + 2 + 2), GameCanvas.screenWidth, panelHeight - (layoutMetrics[15] + 2), -1);
                g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
                g.setColor(GameCanvas.palette[20]);
                g.setFont(font);

                int menuId = menuTable[currentScreen][6];

                for (int i = 0; i < lineCount; ++i)
                {
                    // A line is drawn only if it fits whole inside the panel, less one header row
                    // and the 11-pixel margin. yStart advances either way.
                    if (yStart >= panelY && yStart + lineH <= panelY + panelHeight - (GameCanvas.fonts[3].getHeight() + 2 + 2) - 11)
                    {
                        // menuId 107 centres lines (anchor 17, HCENTER|TOP); others start at x 11
                        // (anchor 20, TOP|LEFT).
                        if (menuId == 107)
                        {
                            drawLabel(g, "" + lines[i], GameCanvas.screenWidth / 2, yStart + (GameCanvas.fonts[3].getHeight() + 2 + 2) + 11, 36, 35, 17, 0);
                        }
                        else
                        {
                            drawLabel(g, "" + lines[i], 11, yStart + (GameCanvas.fonts[3].getHeight() + 2 + 2) + 11, 36, 35, 20, 0);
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
        int rowHeight = (font = GameCanvas.fonts[3]).getHeight() + 2;

        if (g != null)
        {
            g.setClip(0, panelY - 1, GameCanvas.screenWidth, panelHeight);
            canvas.setItemLayout(5, itemX, y, itemY, rowHeight, 412);
            canvas.drawScrollingText(header, 5, font, g, GameCanvas.palette[5], GameCanvas.palette[6]);
            // The clip is reset to start at panelY, not panelY - 1, for whatever draws next.
            g.setClip(0, panelY, GameCanvas.screenWidth, panelHeight);
        }

        return rowHeight + 2;
    }
}

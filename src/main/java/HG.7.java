import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener {
	/**
	 * Each row holds the body sprite (sprite-1 is its overlay), the levelRows index of its
	 * animation, and the state passed to setFrameState.
	 */
	private static short[][] iconSizes={
		{24, 2, 6},
		{27, 3, 7},
		{30, 4, 8},
		{33, 5, 9},};
	/**
	 * Indexed by counters[i][3]: [0] is the trail sprite, [2] the fade sprite, [3] the piece
	 * sprite.
	 */
	private static short[][] bonusTable={
		{43, 1, 55, 25,},
		{44, 2, 52, 28,},
		{45, 3, 53, 31,},
		{46, 2, 54, 34,},};
	
	private short scrollX=0,scrollY=0;
	public short level;
	public short cursorRow=0,lastX=0;
	public long startTime=0;
	Vector history=new Vector();
	private short[][][] board;
	/**
	 * Per-player slots: [1] is a row of gridC, [2] a row of iconSizes (0-3), [3] a row of
	 * bonusTable (0-3), [5] the idle pause, [7] the packed digits, [8] the value for iconPair.
	 */
	public int[][] counters=new int[2][9];
	public byte direction=-1;
	private short cellSize=0,cellH=0;//格子大小~
	private short dirtyLeft=0,dirtyTop=0;
	public short boardX=0;
	private short boardY=0;
	private short moveState=0;
	public short currentPos=-1;
	private short frameOffset=-1;
	public byte difficulty2=0;
	public byte aiStyle=1;
	public byte maxLevel=4;
	public int difficulty=4;
	public byte nextMove=-1;
	public byte nextScene=-1;
	private static Object[] cache;
	public static short[] layoutMetrics;
	static boolean loaded=true;
	static Stack navStack=new Stack();
	public String statusText=null;
	public static int[][] levelRows=null;
	public static int[] offsets=new int[3];
	public boolean useVibration=true;
	public short[][] bounds=new short[2][4];
	static String[] lastMessages=null;
	private static int[] coordsX;
	int lastSound=-1;
	//上下滚动箭头的闪烁计数
	private static int[] arrowFlash={0, 0};
	private static int[][] gridC;
	public static int blankDigit=99;
	static GameCanvas canvas=null;
	static HG instance=null;

	/**
	 * Draws a box by tiling nine frames of titleRes, numbered row<<4|column (0-2 top, 16-18
	 * middle, 32-34 bottom). The tile size comes from layoutMetrics[titleRes*10+4] and +5 and must
	 * be positive, or the loops never end.
	 */
	private void drawTextRows(Graphics g, String[] text, int titleRes, int x, int y, int w, int h, int anim) {
		int tw = layoutMetrics[titleRes * 10 + 4],th = layoutMetrics[titleRes * 10 + 5];
		final int r = x + w, b = y + h;
		if (!loaded && (canvas.state == 15 || canvas.state == 21 || canvas.state == 25)) {
			GameCanvas.setGameSlot(6, x, y, r, b, 1, -6);
		}
		//按九宫格方式平铺边框和底色
		for (int dx = x; dx < r; dx += tw) {
			for (int dy = y; dy < b; dy += th) {
				if (dx == x && dy == y) {
					drawSprite(g, dx, dy, titleRes, 0);
				}
				else if (dx >= r - tw && dy == y) {
					drawSprite(g, r - tw, dy, titleRes, 2);
				}else if (dx == x && dy >= b - th) {
					drawSprite(g, dx, b - th, titleRes, 32);
				}else if (dx >= r - tw && dy >= b - th) {
					drawSprite(g, r - tw, b - th, titleRes, 34);
				}else if (dx == x && dy < b - th) {
					drawSprite(g, dx, dy, titleRes, 16);
				}else if (dx >= r - tw && dy < b - th) {
					drawSprite(g, r - tw, dy, titleRes, 18);
				}else if (dx < r - tw && dy == y) {
					drawSprite(g, dx, dy, titleRes, 1);
				}else if (dx < r - tw && dy >= b - th) {
					drawSprite(g, dx, b - th, titleRes, 33);
				}else {
					
					drawSprite(g, dx, dy, titleRes, 17);
				}
			}
			// Redrawn after every column so a middle tile that ran past the right edge is covered
			// by the corners again.
			drawSprite(g, r - tw, y, titleRes, 2);
			drawSprite(g, r - tw, b - th, titleRes, 34);
		}
		// lastSound selects the scroll arrows: -1 none, 0 up, 1 down, 2 both. A nonzero arrowFlash
		// entry shows the highlighted frame and counts down.
		if (titleRes == 49) {
			final int arrowState = lastSound;
			final int arrowX = r - layoutMetrics[514] - 4;
			final int bottomY = b - th - layoutMetrics[515];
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
		// anim -1 draws no button; 0 is left, 1 is right, 2 is both, placed under the box at
		// bounds[i][2].
		switch (anim) {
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
		g.setFont(GameCanvas.FONTS[3]);
		final int lineHeight = GameCanvas.FONTS[3].getHeight();
		// Centres the visible rows vertically, each taking lineHeight+2 pixels. Example: height
		// 100, lineHeight 16 and 3 rows give (100-54+2)/2 = 24.
		int lineY = (coordsX[3] - (lineHeight + 2) * coordsX[5] + 2) / 2;
		// The +1 keeps the box's right and bottom pixel inside the clip.
		g.setClip(coordsX[0], coordsX[1], coordsX[2] + 1, coordsX[3] + 1);
		for (int row = coordsX[6]; row < coordsX[7]; ++row) {
			// When slots 4 and 5 of coordsX are equal the rows are centred (HCENTER|TOP = 17);
			// otherwise they are left-aligned 4 pixels in (LEFT|TOP = 20).
			if (coordsX[5] == coordsX[4]) {
				drawLabel(g,text[row]+"",coordsX[0] + coordsX[2] / 2,coordsX[1] + lineY,36,35,17, 0);
			} else {
				drawLabel(g,text[row]+"",coordsX[0] + 4, coordsX[1] + lineY,36,35,20, 0);
			}
			lineY += lineHeight + 2;
		}
	}
	public final void drawResults(Graphics g) {
		drawBackground(g);
		final int margin = (GameCanvas.SCREEN_W - (layoutMetrics[244] << 1)) / 4;
		final int rightIconX = GameCanvas.SCREEN_W - layoutMetrics[iconSizes[counters[1][2]][0] * 10 + 4] - margin;
		final int iconTopY = -layoutMetrics[237] + 2;
		final int pairOffsetX = (layoutMetrics[244] - (layoutMetrics[64] + ((layoutMetrics[64] + 1) << 1))) / 2;
		final int verticalDividerDiff = layoutMetrics[75] - layoutMetrics[95];
		int panelW = rightIconX+layoutMetrics[iconSizes[counters[1][2]][0] * 10 + 4]-margin - 10;
		int panelX = margin;
		// Widens the panel to a whole number of background tiles and recentres it. Example: width
		// 100 with 16-pixel tiles becomes 112.
		int rem = panelW%layoutMetrics[104];
		if (rem > 0) {//背景不规则底部余数
			final int tileW = layoutMetrics[104];
			panelW = (tileW * (panelW/tileW + 1));
			panelX = ((GameCanvas.SCREEN_W - panelW) / 2);
		}
		drawSprite(g, margin, iconTopY, iconSizes[counters[0][2]][0], 0);
		drawSprite(g, margin, iconTopY, iconSizes[counters[0][2]][0]-1, 0);
		drawSprite(g, rightIconX, iconTopY, iconSizes[counters[1][2]][0], 0);
		drawSprite(g, rightIconX, iconTopY, iconSizes[counters[1][2]][0]-1, 0);
		final int labelY1 = iconTopY + (-layoutMetrics[237] + layoutMetrics[244]) / 5 * 3;
		drawTextRows(g, null, 10, panelX, labelY1, panelW,
					layoutMetrics[65] + layoutMetrics[5] + GameCanvas.FONTS[1].getHeight() + 36, -1);
		final int countY = labelY1 + 9;
		drawPackedDigits(g, instance.counters[0][7], margin + pairOffsetX, countY);
		final int rightCountX = GameCanvas.SCREEN_W - (layoutMetrics[64] + ((layoutMetrics[64] + 1) << 1))
				- (GameCanvas.SCREEN_W - (layoutMetrics[244] << 1)) / 4 - pairOffsetX;
		drawPackedDigits(g, gridC[instance.counters[1][1]][0], rightCountX, countY);
		drawSprite(g, (GameCanvas.SCREEN_W/2), countY + verticalDividerDiff, 9, 0);
		final int pairY = countY + (layoutMetrics[65] + 9);
		drawCounterPair(g, counters[0][8], counters[1][8], GameCanvas.SCREEN_W/2, pairY);
		final int textY = pairY + (layoutMetrics[5] + 9);
		g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
		final Font font = GameCanvas.FONTS[1];
		canvas.setItemLayout(5, (panelX + 7), textY, (panelW - 14), GameCanvas.FONTS[1].getHeight(), 28);
		canvas.drawScrollingText(getString(65653), 5, font, g, GameCanvas.PALETTE[52], GameCanvas.PALETTE[53]);
		drawCornerIcon(g);
	}
	//三个字节各存一位数字，帧号按每行7个换算
	private static void drawPackedDigits(Graphics g, int packed, int x, int y) {
		int xOffset = layoutMetrics[64] + 1;
		int shift = 0;
		// When packed equals blankDigit, the first digit is left out and the other two move one
		// slot left.
		if (packed != blankDigit) {
			int digit0 = packed & 0xFF;
			// Example: digit 9 maps to frame 1<<4|2 = 18.
			drawSprite(g, x, y, 7, digit0 / 7 << 4 | digit0 % 7);
		} else {
			shift = xOffset;
		}
		final int digit1 = packed >> 8 & 0xFF;
		drawSprite(g, x - shift + xOffset, y, 7, digit1 / 7 << 4 | digit1 % 7);
		final int digit2 = packed >> 16 & 0xFF;
		drawSprite(g, x - shift + (xOffset << 1), y, 7, digit2 / 7 << 4 | digit2 % 7);
	}
	/**
	 * The pair is drawn around frame 10 at x. Left parts end one step left of it and right parts
	 * start one step right. A zero leading part is not drawn, and the right value's last part
	 * moves in to close the gap.
	 */
	private void drawCounterPair(Graphics g, int leftType, int rightType, int x, int y) {
		final int[] leftData = iconPair(leftType);
		final short step = layoutMetrics[4];
		int xR = x;
		drawSprite(g, x, y, 0, 10);
		final int xL1 = x - step;
		drawSprite(g, xL1, y, 0, leftData[1]);
		if (leftData[0] != 0) {
			drawSprite(g, xL1 - step, y, 0, leftData[0]);
		}
		final int[] rightData = iconPair(rightType);
		if (rightData[0] != 0) {
			xR = x + step;
			drawSprite(g, xR, y, 0, rightData[0]);
		}
		drawSprite(g, xR + step, y, 0, rightData[1]);
	}
	public final void drawMainScreen(Graphics g){//绘制游戏界面
		g.setColor(0);
		g.fillRect(0,0,GameCanvas.SCREEN_W,GameCanvas.SCREEN_H);
		drawGround(g,GameCanvas.SCREEN_H);
		// scrollX stops at SCREEN_W and wraps to 0 only if it is ever larger.
		if(scrollX < GameCanvas.SCREEN_W){
			scrollX++;
		} else if(scrollX > GameCanvas.SCREEN_W){
			scrollX = 0;
		}
		drawSprite(g,(GameCanvas.SCREEN_W/2)+10,scrollY,38, 0);
		final int topX=(GameCanvas.SCREEN_W-layoutMetrics[184])/2;
		drawSprite(g,0,0,42,0);
		drawSprite(g,(GameCanvas.SCREEN_W-layoutMetrics[424]),0,42,1);
		int level_w=(GameCanvas.SCREEN_W-layoutMetrics[184])/2 -27+offsets[0];
		int level_h=28+offsets[1];
		final int sy = 28+offsets[2];
		final short tileW = layoutMetrics[204], rowH = layoutMetrics[215];
		for (int nextX = 0; nextX < GameCanvas.SCREEN_W; nextX += tileW) {
			drawSprite(g, nextX, sy, 20, 0);
		}
		// Runs once and tiles sprite 21 outward from the centre in 20-pixel steps to both edges.
		for (int row = 0; row <= 0; ++row) {
			int count = 1;
			int x = GameCanvas.SCREEN_W / 2;
			while (x < GameCanvas.SCREEN_W) {
				drawSprite(g, GameCanvas.SCREEN_W / 2 + count * 20, sy + rowH * row, 21, 0);
				drawSprite(g, GameCanvas.SCREEN_W / 2 - count * 20, sy + rowH * row, 21, 0);
				x += 20;
				++count;
			}
		}
		for (int y = level_h; y < GameCanvas.SCREEN_H; y += layoutMetrics[175]) {
			drawSprite(g, level_w, y, 17, 0);
		}
		// The base frame is drawn without offsets[0]; the offset is added back for the vibration
		// button and the slider.
		level_w=(GameCanvas.SCREEN_W-layoutMetrics[184])/2 -27;
		if (canvas.state == 12) {
			drawSprite(g, level_w, level_h, 16, 1);
		} else {
			drawSprite(g, level_w, level_h, 16, 0);
			if(aiStyle == 1 || aiStyle == 0) {
				if (aiStyle == 1) {
					drawSprite(g, level_w, level_h, 47, 0);
				} else if (aiStyle == 0) {
					drawSprite(g, level_w, level_h, 47, 1);
				}
				drawSprite(g, level_w, level_h, 48, maxLevel % 9);
			}
			drawSprite(g, level_w, level_h, 19, difficulty2);
		}
		drawSprite(g,topX,0,18, 0);
		drawSprite(g,topX,0,18, 1);
		//绘制震动按钮
		if(canvas.state != 12 && useVibration){
			drawSprite(g,((GameCanvas.SCREEN_W-layoutMetrics[184])/2) -27+offsets[0],28+offsets[1], 22, 0);
		}
		if(canvas.state == 11||canvas.state ==20||canvas.state ==26||canvas.state ==10){
			// direction must be 0 or 1 in these states, as it indexes counters.
			drawSprite(g,currentPos,frameOffset,bonusTable[counters[direction][3]][3],moveState);
		}
		GameCanvas.paintButtons(g);
		level_w=((GameCanvas.SCREEN_W-layoutMetrics[184])/2) -27+offsets[0];
		level_h=28+offsets[1]+cursorRow;
		// lastX is the slide speed. A negative value moves the panel up until it is clamped at
		// -(layoutMetrics[397]-1); a positive value moves it back until cursorRow returns to 0.
		// level_h was computed before this frame's move, so the clamp lags one frame.
		if(lastX<0){
			if(level_h>-(layoutMetrics[397]-1)){
				cursorRow+=lastX;
			} else {
				level_h=-(layoutMetrics[397]-1);
				lastX=0;
			}
		} else if(lastX>0){
			if(cursorRow<0){
				cursorRow+=lastX;
			} else {
				cursorRow=0;
				lastX=0;
			}
		}
		if(cursorRow!=0){
			drawSprite(g,level_w,level_h,levelRows[0][2],levelRows[0][3]);
		} else if(levelRows[1][0]!=-1){
			drawSprite(g,level_w,level_h,levelRows[1][2],levelRows[1][3]);
		} else if(level==0&&levelRows[1][0]==-1){
			level=(short) randomRange(300,500);
			drawSprite(g,level_w,level_h,40,0);
		} else if(level!=0){
			drawSprite(g,level_w,level_h,40,0);
			level--;
			if(level==0){
				setFrameState(levelRows[1],11);
				if(!canvas.paused){
					playSoundGroup(15);
				}
			}
		}
		for (int i = 0; i < 2; ++i) {
			int kind = counters[i][2];
			int px = bounds[i][0];
			int py = bounds[i][1];
			// && binds tighter than ||, so the plain branch runs unless the state is 15 or 23 and
			// counters[i][6] is 1.
			if (canvas.state != 15 && canvas.state != 23 || counters[i][6] != 1) {
				if (canvas.state == 12 || canvas.state == 24 || canvas.state == 15 || canvas.state == 23 || i != direction) {
					drawSprite(g, px, py, iconSizes[kind][0], 0);
				} else {
					drawSprite(g, px, py, iconSizes[kind][0], levelRows[10][3]);
				}
			} else {
				drawSprite(g, px, py, iconSizes[kind][0], levelRows[10][3]);
			}
			if (canvas.state == 25) {
				// A frame value of 100 in levelRows[6] or levelRows[7] falls back to frame 0.
				if (i == nextScene && nextScene == 0 && levelRows[6][3] != 100) {
					drawSprite(g, px, py, iconSizes[kind][0] - 1, levelRows[6][3]);
				} else if (i == nextScene && nextScene == 1 && levelRows[7][3] != 100) {
					drawSprite(g, px, py, iconSizes[kind][0] - 1, levelRows[7][3]);
				} else {
					drawSprite(g, px, py, iconSizes[kind][0] - 1, 0);
				}
			} else if (canvas.state == 15) {
				if (counters[i][6] == 1) {
					if (i == 0 && levelRows[6][3] != 100) {
						drawSprite(g, px, py, iconSizes[kind][0] - 1, levelRows[6][3]);
					} else if (i == 1 && levelRows[7][3] != 100) {
						drawSprite(g, px, py, iconSizes[kind][0] - 1, levelRows[7][3]);
					} else {
						drawSprite(g, px, py, iconSizes[kind][0] - 1, 0);
					}
				} else {
					drawSprite(g, px, py, iconSizes[kind][0] - 1, 0);
				}
			} else if (levelRows[iconSizes[kind][1]][0] != -1) {
				drawSprite(g, px, py, levelRows[iconSizes[kind][1]][2], levelRows[iconSizes[kind][1]][3]);
			} else if (counters[i][5] == 0 && levelRows[iconSizes[kind][1]][0] == -1) {
				counters[i][5] = (short) randomRange(30, 50);
				drawSprite(g, px, py, iconSizes[kind][0] - 1, 0);
			} else if (counters[i][5] != 0) {
				drawSprite(g, px, py, iconSizes[kind][0] - 1, 0);
				int counter = i;
				--counters[counter][5];
				if (counters[i][5] == 0) {
					setFrameState(levelRows[iconSizes[kind][1]], iconSizes[kind][2]);
				}
			}
		}
		if (canvas.state == 13) {
			g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
			// Rows are drawn bottom to top so upper rows are painted over lower ones. Codes 1 and
			// 10 belong to the first player, 2 and 20 to the second.
			for (int i = 7; i >= 0; i--) {
				for (int j = 0; j < 8; j++) {
					if (board[i][j][0] == 1 || board[i][j][0] == 1 + 9) {
						drawSprite(g, board[i][j][3], board[i][j][4], bonusTable[counters[0][3]][3], board[i][j][1]);
					} else if (board[i][j][0] == 2 || board[i][j][0] == 2 + 18) {
						drawSprite(g, board[i][j][3], board[i][j][4], bonusTable[counters[1][3]][3], board[i][j][1]);
					}
				}
			}
		} else if (canvas.state != 12 && canvas.state != 24) {
			g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (board[i][j][0] == 1) {
						if (board[i][j][6] != -1) {
							drawSprite(g, boardX + j * cellSize, boardY + i * cellH, bonusTable[counters[0][3]][3], board[i][j][1]);
						}
					} else if (board[i][j][0] == 2 && board[i][j][6] != -1) {
						drawSprite(g, boardX + j * cellSize, boardY + i * cellH, bonusTable[counters[1][3]][3], board[i][j][1]);
					}
				}
			}
		} else if (canvas.state == 24) {
			g.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
			//每帧只把第一个棋子转为消失动画
			boolean converted = false;
			for (int k = 0; k < 8; k++) {
				for (int l = 0; l < 8; l++) {
					if (board[k][l][0] == 1) {
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, bonusTable[counters[0][3]][3], board[k][l][1]);
						if (!converted) {
							short fadeType1 = bonusTable[counters[0][3]][2];
							board[k][l][0] = (short)(100 + layoutMetrics[fadeType1 * 10 + 1]);
							board[k][l][1] = 0;
							converted = true;
						}
						continue;
					}
					if (board[k][l][0] == 2) {
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, bonusTable[counters[1][3]][3], board[k][l][1]);
						if (!converted) {
							short fadeType2 = bonusTable[counters[1][3]][2];
							board[k][l][0] = (short)(200 + layoutMetrics[fadeType2 * 10 + 1]);
							board[k][l][1] = 0;
							converted = true;
						}
						continue;
					}
					// Fading pieces hold 100 plus frames for the first player or 200 plus frames
					// for the second, and count down one per frame. The >200 test must come before
					// the <=100 test, and a fade sprite needs fewer than 100 frames, or a
					// first-player value would reach the second player's range. With 6 frames a
					// piece goes from 106 down to 100 and is then cleared to 0.
					if (board[k][l][0] > 200) {
						board[k][l][0]--;
						board[k][l][1]++;
						if (board[k][l][0] == 200) {
							board[k][l][0] = 0;
							continue;
						}
						drawSprite(g, boardX + l * cellSize, boardY + k * cellH, bonusTable[counters[1][3]][2], board[k][l][1]);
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
					drawSprite(g, boardX + l * cellSize, boardY + k * cellH, bonusTable[counters[0][3]][2], board[k][l][1]);
				}
			}
		}
		drawCornerIcon(g);
		if (canvas.state == 15 || canvas.state == 23) {
			// difficulty acts as a per-frame countdown here and is reset to 4 once it goes below
			// zero.
			if(difficulty<0) {
				difficulty=4;
			}
			g.setClip(boardX,boardY,dirtyLeft+1,dirtyTop+1);
			final int size = history.size();
			// history holds pairs of an Integer owner followed by its 8-entry trail, so its size
			// must be even. A trail entry with y 0 is not drawn, and its frame wraps at the
			// sprite's frame count.
			for (int i = 0; i < size; i+=2) {
				final int owner = (Integer)history.elementAt(i);
				final short[][] trail = (short[][])history.elementAt(i + 1);
				for (int l = 0; l < 8; ++l) {
					if (trail[l][1] != 0) {
						drawSprite(g, trail[l][0], trail[l][1], bonusTable[counters[owner][3]][0], trail[l][2]);
						if (trail[l][2] < layoutMetrics[bonusTable[counters[owner][3]][0] * 10 + 1] - 1) {
							++trail[l][2];
						} else {
							trail[l][2] = 0;
						}
					}
				}
			}
			--difficulty;
			if(canvas.state == 15){
				drawTextRows(g, lastMessages, 49, coordsX[0], coordsX[1], coordsX[2], coordsX[3], nextMove);
			}
		} else if(canvas.state == 25){
			drawTextRows(g, lastMessages, 49, coordsX[0], coordsX[1], coordsX[2], coordsX[3], nextScene);
		}
	}
}

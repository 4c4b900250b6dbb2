/*
 * Runs the game's screen, input and timing. run loops while running is true. Each tick it turns
 * recorded key and touch input into virtual-key presses, advances animations and the current
 * numbered state, queues sounds, repaints, and sleeps so the tick lasts at least 100 ms.
 * keyPressed and keyReleased only write per-key arrays, which updateKeyStates folds into
 * per-virtual-key states read through isKeyDown. The pointer callbacks hit-test packed touch
 * buttons and feed their ids into keyPressed. setState runs exit actions for the old state and
 * entry actions for the new one; run and the input handlers call it to move through the game flow,
 * sharing much static state with HG.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Replaced by a new WorkerThread on every entry to state 26.
	 */
	Thread computerThread = null;
	HG game;
	/**
	 * run keeps looping while this is true; once the loop ends, run marks just-pressed virtual
	 * keys as held.
	 */
	private boolean running = true;
	/**
	 * While true, run skips animations and state logic, and pointer input is ignored unless the
	 * menu is shown.
	 */
	boolean paused = false;
	/**
	 * Set when a pause closes an open menu, so resumeGame reopens the menu instead of returning to
	 * play; while set, paint shows the pause text and run skips in-game input.
	 */
	private boolean resumeAfterPause = false;
	/**
	 * Time at the end of the previous tick, used to pad ticks to 100 ms.
	 */
	private long lastFrameTime;
	Thread loopThread = null;
	/**
	 * Set in the constructor and in sizeChanged; every button and layout position below is
	 * computed from these.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;
	/**
	 * paint reads [38] for the pause text and [42 + splashIndex] for the splash background.
	 */
	static int[] palette;
	/**
	 * Index 1 is the font for the pause and loading text.
	 */
	static Font[] fonts;
	/**
	 * In states 1 and 2 the splash advances only after 3000 ms from this time; 0 makes it advance
	 * on the next tick, and any mapped key press in those states resets it to 0.
	 */
	static long lastActionTime = 0;
	/**
	 * Splash or loading image drawn by paint; cleared on entry to states 1 and 2 so a fresh image
	 * is loaded.
	 */
	private static Image currentImage = null;
	static Image logoImage = null;
	/**
	 * Next splash to load. It is incremented after each successful load, so paint's background
	 * colour uses the index after the image shown.
	 */
	private static int splashIndex = 0;
	/**
	 * Until a splash has loaded, paint draws nothing in states 1 and 2.
	 */
	private static boolean splashLoaded = false;
	private static boolean initialized = false;
	static boolean germanLocale = false;
	/**
	 * Created in initScreen phase 0; in state 28 it takes paint, pointer presses and run's
	 * per-tick update.
	 */
	static OverlayScreen overlayScreen = null;
	/**
	 * initScreen(0) writes progress into it without a null check, so it must be set before that
	 * call.
	 */
	static LoadingScreen loadingScreen;
	/**
	 * -1 until the first setState call.
	 */
	int state = -1;
	// Touch buttons: [0] = y << 16 | x, [1] = height << 16 | width, [2] = id << 16 | type
	private static int[][] menuButtons = null;
	/**
	 * Seven in-game touch slots filled on entry to state 6; slot 6 is an extra button placed by
	 * setGameSlot and cleared by resetGameSlot.
	 */
	private static int[][] gameButtons = new int[7][3];
	/**
	 * The set that findButton hit-tests and paintButtons draws; it must be non-null before any
	 * pointer event.
	 */
	private static int[][] activeButtons = null;
	/**
	 * Next free menuButtons slot for addButton; resetButtons sets it back to 0.
	 */
	private static int buttonCount = 0;
	/**
	 * Index hit by the last press or drag, or -1; a release acts only when it hits this same
	 * index.
	 */
	private static int pressedButton = -1;
	/**
	 * Decides whether newly built arrays become active: state 6 installs gameButtons only while
	 * this is false.
	 */
	private static boolean usingMenuButtons = false;
	private static boolean dragging = false;
	private static int pointerX = 0;
	private static int pointerY = 0;
	/**
	 * Drag distance gathered since the last tick; run scrolls the menu by dragDY and then clears
	 * both.
	 */
	private static int dragDX = 0;
	private static int dragDY = 0;
	/**
	 * Set by a type 2 press and cleared by any release outside state 28.
	 */
	static boolean touchActive = false;
	static int holdCounter = 0;
	/**
	 * Set when a board tap picks nextPos directly. While set, buttons other than id -7 are
	 * ignored, and the arrow keys in state 10 leave nextPos alone.
	 */
	static boolean dragLocked = false;
	// Virtual keys: {virtual key code, repeat mode, physical key indices...}
	private static byte[][] keyMap = new byte[][] {
			{110, 0, 6},
			{111, 0, 7},
			{112, 0, 8},
			{113, 0, 9},
			{114, 0, 10},
			{115, 0, 11},
			{116, 0, 12},
			{117, 0, 13},
			{118, 0, 14},
			{119, 0, 11, 2},
			{120, 0, 9, 1},
			{121, 0, 4, 10, 18},
			{122, 0, 16},
			{123, 0, 15},
			{124, 0, 15, 17},
			{125, 0, 4, 10, 18, 3},
			{126, 0, 0, 7},
			{127, 0, 3, 13},
			{99, 0, 9, 1},
			{100, 0, 11, 2},
			{15, 0, 0, 7},
			{20, 0, 3, 13},
			{25, 15, 1, 9},
			{30, 15, 2, 11},
			{35, 15, 4, 10, 18},
			{50, 0, 17},
			{45, 0, 18},
			{40, 0, 17},
			{55, 0, 0, 7},
			{60, 0, 3, 13},
			{65, 0, 1, 9},
			{70, 0, 2, 11},
			{75, 0, 4, 10},
			{85, 0, 17},
			{80, 0, 18},
			{90, 0, 5}
	};
	/**
	 * 36 rows; the key codes in column 0 are all distinct, so findKeyIndex(keyMap[i][0]) returns
	 * i.
	 */
	private static int keyMapSize = keyMap.length;
	/**
	 * One entry per keyMap row, rebuilt by each updateKeyStates call.
	 */
	private static byte[] keyStates = new byte[keyMapSize];
	/**
	 * Per physical key index 0 to 19, as set by keyPressed: 20 just pressed, 30 held, 10 released.
	 */
	private static byte[] keyState = new byte[20];
	/**
	 * Release marks: an entry of 10 or 40 makes the next updateKeyStates set that key to released
	 * and clear the mark.
	 */
	private static byte[] keyHeld = new byte[20];
	/**
	 * Ten shorts per text slot, for slots 0 to 9: [0..3] box, [4] flags, [5] set to 1 once laid
	 * out, [6..9] clip box.
	 */
	short[] itemData = new short[100];
	/**
	 * Four shorts per slot: [0] horizontal step, [1] vertical step, [2] current offset, [3] start
	 * delay in calls.
	 */
	private short[] scrollData = new short[40];
	/**
	 * Per slot, written in fit-width scrolling: 1 when the offset was clamped at the bottom limit,
	 * 2 at the top, 0 otherwise.
	 */
	private short[] scrollMode = new short[10];
	/**
	 * Reused for unwrapped text so no array is allocated per draw.
	 */
	private String[] singleLine = new String[1];
	/**
	 * Countdown of draw calls before auto-scroll starts; scrolling runs only once it is below 0.
	 * It is one counter shared by every slot.
	 */
	private int scrollCounter = -1;
	/**
	 * When true, the next auto-scroll draw with a positive start delay loads scrollCounter from it
	 * and clears this flag.
	 */
	public boolean scrollPending = true;

	/**
	 * Marks the game changed, then runs the exit and entry actions. Entry actions may call
	 * setState again (9 to 10 or 26, 10 to 20), so state on return can differ from nextState.
	 */
	public final void setState(int nextState) {
		game.changed = true;
		// Exit actions for the state being left run before the new state is stored. Leaving 11
		// decrements movesToTurn unless it holds -100.
		switch (state) {
		case 11:
			if (game.movesToTurn != -100) {
				game.movesToTurn--;
			}
			game.updateSidesToCheck();
			break;
		case 12:
			game.computeDropOffsets();
			break;
		case 13:
			game.updateSidesToCheck();
			break;
		default:
			break;
		}
		// Stored before the entry actions, so a nested setState runs the exit actions for
		// nextState and not for the old state.
		state = nextState;
		switch (state) {
		// Splash states close the menu, switch to game buttons and drop images; state 1 also
		// clears lastActionTime, so the first splash loads on the next tick.
		case 1:
			HG.menuShown = false;
			HG.logoShown = false;
			switchButtons(false);
			currentImage = null;
			logoImage = null;
			lastActionTime = 0;
			return;
		case 2:
			currentImage = null;
			HG.menuShown = false;
			HG.logoShown = false;
			switchButtons(false);
			return;
		case 4:
		case 5:
			return;
		// Starts a round: pair lookup, idle ticks from randomRange(300, 500), optional intro
		// sound, level reset, then the touch layout.
		case 6:
			game.findOrAddPair(true);
			game.idleTicks = (short) HG.randomRange(300, 500);
			// With flag 1 or 5 set, one sound group from randomRange(2, 5) plays as the intro; run
			// waits in state 6 for it or for the deadline.
			if (HG.isFlagSet(1) || HG.isFlagSet(5)) {
				int introSound = HG.randomRange(2, 5);
				HG.playSoundGroup(introSound);
				// introDeadline holds an absolute deadline: now, plus the record's [7] value, plus 100
				// ms. In run, state 6 moves to 10 once lastFrameTime reaches it.
				game.introDeadline = System.currentTimeMillis() + HG.soundTable[HG.findSoundRow(introSound)][7] + 100L;
			}
			game.resetLevel();
			// Without the sprite table the level is still reset, but no touch buttons are built.
			if (HG.spriteTable == null) {
				return;
			}
			if (gameButtons == null) {
				gameButtons = new int[7][3];
			}
			// Arrow top sits spriteTable[135] above the spriteTable[185] line, clamped at 0: 40
			// and 24 give 16, while 20 and 24 give -4 and so 0.
			int arrowY = HG.spriteTable[185] - HG.spriteTable[135];
			if (arrowY < 0) {
				arrowY = 0;
			}
			// Each position word packs y into the high 16 bits and x into the low 16. With width
			// 240, [184] 200, [135] 24 and [134] 30, slot 0 gets x 120 - 94 - 8 = 18 and slot 1
			// gets 120 + 94 - 30 + 8 = 192.
			gameButtons[0][0] = (short) arrowY << 16 & -65536 | (short) screenWidth / 2 - (HG.spriteTable[184] / 2 - 6) - HG.spriteTable[135] / 3 & 65535;
			gameButtons[0][1] = HG.spriteTable[135] << 16 & -65536 | HG.spriteTable[134] & 65535;
			gameButtons[0][2] = -196606;
			gameButtons[1][0] = (short) arrowY << 16 & -65536 | (short) screenWidth / 2 + (HG.spriteTable[184] / 2 - 6) - HG.spriteTable[134] + HG.spriteTable[135] / 3 & 65535;
			gameButtons[1][1] = HG.spriteTable[135] << 16 & -65536 | HG.spriteTable[134] & 65535;
			gameButtons[1][2] = -262142;
			// Slot 2 is a square of side spriteTable[224] - 2, placed from the centred board edge
			// plus HG.offsets and sprite entries [226] and [227].
			gameButtons[2][0] = 28 + HG.offsets[1] + HG.spriteTable[227] << 16 & -65536 | (short) ((screenWidth - HG.spriteTable[184]) / 2 - 27) + HG.offsets[0]
					+ HG.spriteTable[226] & 65535;
			gameButtons[2][1] = (short) (HG.spriteTable[224] - 2) << 16 & -65536 | (short) (HG.spriteTable[224] - 2) & 65535;
			gameButtons[2][2] = -327679;
			// Slots 3 and 4 are at least 32 px each way, in the bottom right and bottom left
			// corners with a 2 px margin; a [14] of 20 still gives width 32.
			int keyW = Math.max(32, HG.spriteTable[14]);
			int keyH = Math.max(32, HG.spriteTable[15]);
			gameButtons[3][0] = (short) screenHeight - keyH << 16 & -65536 | (short) screenWidth - keyW - 2 & 65535;
			gameButtons[3][1] = (short) keyH << 16 & -65536 | (short) keyW & 65535;
			gameButtons[3][2] = -458751;
			gameButtons[4][0] = (short) screenHeight - keyH << 16 & -65536 | 2;
			gameButtons[4][1] = (short) keyH << 16 & -65536 | (short) keyW & 65535;
			gameButtons[4][2] = -393215;
			// Slot 5 spans the board from y 0 and x boardX + 2, spriteTable[185] tall and [224] -
			// 6 wide; pointerReleased rewrites its type word on a tap.
			gameButtons[5][0] = 0 | HG.instance.boardX + 2 & 65535;
			gameButtons[5][1] = HG.spriteTable[185] << 16 & -65536 | (short) (HG.spriteTable[224] - 2) - 4 & 65535;
			gameButtons[5][2] = -65531;
			// Slot 6 starts zero-sized; setGameSlot places it later.
			gameButtons[6][0] = 0;
			gameButtons[6][1] = 0;
			gameButtons[6][2] = -65535;
			// Starting a round while menu buttons are in use keeps the menu's touch targets
			// active.
			if (!usingMenuButtons) {
				activeButtons = gameButtons;
			}
			return;
		// Hands the turn over. A movesToTurn of -100 first lets configureByMode set up a new
		// block. At 0 nothing happens here, and run moves on to 18 after 500 ms.
		case 9:
			game.tauntSide = -1;
			if (game.movesToTurn == -100) {
				game.configureByMode();
			}
			if (game.movesToTurn > 0 || game.movesToTurn == -100) {
				// syncBoardCells runs only when a fresh block of movesPerTurn moves starts.
				if (game.movesPerTurn != 0 && game.movesToTurn == game.movesPerTurn) {
					game.syncBoardCells();
				}
				game.toggleSide();
				// The side is computer-controlled when its counter [7] is, by ==, HG.computerName.
				if (game.counters[game.currentSide][7] == HG.computerName) {
					// A computer's opening move goes through 10, which chains to 20; other
					// computer moves go to 26, which starts the worker thread.
					if (game.openingMove) {
						game.updateTarget();
						// A nested setState runs state 9's exit actions and may chain further. For
						// example, 10 goes straight on to 20 when currentSide's counter [7]
						// equals computerName. The outer call does nothing after the nested one
						// returns.
						setState(10);
					} else {
						game.updateTarget();
						setState(26);
						game.computerThinking = true;
					}
				} else {
					game.updateTarget();
					setState(10);
				}
			}
			break;
		// A human side waits in 10 for input; a computer side passes straight to 20, where run
		// drives the piece.
		case 10:
			if (game.counters[game.currentSide][7] == HG.computerName) {
				setState(20);
				return;
			}
			break;
		// Counts the placed piece; leaving 11 later decrements movesToTurn.
		case 11:
			game.moveCount++;
			break;
		case 12:
			game.rotateBoard(game.rotation);
			if (game.rotation == 1) {
				// turnFrame wraps within 0..spriteTable[191] - 1. With 4, rotation 1 steps 3 to
				// 0 and rotation 0 steps 0 to 3. Other rotation values, such as -100, leave it
				// unchanged.
				game.turnFrame = ++game.turnFrame < HG.spriteTable[191] ? game.turnFrame : (byte) 0;
			} else if (game.rotation == 0) {
				game.turnFrame = (byte) (--game.turnFrame < 0 ? HG.spriteTable[191] - 1 : game.turnFrame);
			}
			// Flag 3 adds a 300 ms vibration when the board turns.
			if (HG.isFlagSet(3)) {
				Display.getDisplay(game).vibrate(300);
				return;
			}
			break;
		// Pieces fall at speed 2; a key press in run can raise this to hurrySpeed.
		case 13:
			if (game.slideOffset != 0) {
				game.slideSpeed = 1;
			}
			game.fallSpeed = 2;
			return;
		case 14:
			return;
		// End-of-game message. A winner of 0 or 1 gets a victory text chosen by its counter [2]
		// plus randomRange(0, 9), and that side's animation and sound. Any other value shows a
		// draw text and both animations.
		case 15:
			game.messageArrows = -1;
			HG.setFrameState(HG.animations[6], 3);
			game.idleTicks = 0;
			if (game.winner == 0 || game.winner == 1) {
				int victoryIdx = HG.randomRange(0, 9);
				game.statusText = HG.getString(HG.themeTexts[1][game.counters[game.winner][2]] + victoryIdx);
				game.columnAt(game.winner);
				if (game.winner == 0) {
					HG.setFrameState(HG.animations[6], 3);
				} else {
					HG.setFrameState(HG.animations[7], 4);
				}
				HG.playSoundGroup(game.counters[game.winner][2] + 10);
			} else {
				int drawIdx = HG.randomRange(0, 7);
				HG.setFrameState(HG.animations[6], 3);
				HG.setFrameState(HG.animations[7], 4);
				game.statusText = HG.getString(drawIdx + 65540);
			}
			// Text is laid out to bounds[0][1] - 2 wide; countdown starts at 4.
			HG.layoutText(game.statusText, 3, 3, game.bounds[0][1] - 2);
			game.countdown = 4;
			return;
		// The slide starts at speed -5; run goes on to 12 once slideSpeed reaches 0.
		case 18:
			game.slideOffset = 0;
			game.slideSpeed = -5;
			HG.playSoundGroup(16);
			return;
		// Reverses a slide at -5 into 5; other speeds pass through unchanged.
		case 19:
			if (game.slideSpeed == -5) {
				game.slideSpeed = 5;
				return;
			}
			break;
		// Taunt text for the current side, chosen by its counter [2] plus randomRange(0, 11).
		case 25:
			game.messageArrows = -1;
			int tauntIdx = HG.randomRange(0, 11);
			game.statusText = HG.getString(HG.themeTexts[0][game.counters[game.currentSide][2]] + tauntIdx);
			HG.layoutText(game.statusText, 3, 3, game.bounds[0][1] - 2);
			HG.playSoundGroup(game.counters[game.currentSide][2] + 10);
			return;
		case 26:
			// Each entry into 26 starts a new WorkerThread and replaces the computerThread
			// reference.
			computerThread = new WorkerThread(this);
			computerThread.start();
			return;
		default:
			break;
		}
	}

	/**
	 * Presses are only recorded in pressedButton for pointerReleased, except type 2 buttons, which
	 * act at once. In state 28 the overlay gets the press first and the button test still runs.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (!paused && state == 28 && overlayScreen != null && !HG.menuShown) {
			overlayScreen.handlePointer(x, y);
		}
		// While paused, only an open menu takes presses.
		if (!paused || HG.menuShown) {
			int btn = findButton(x, y);
			pressedButton = btn;
			if (btn != -1) {
				short btnType = (short) activeButtons[btn][2];
				short btnId = (short) (activeButtons[btn][2] >> 16);
				// While dragLocked, only id -7 is allowed through.
				if (!dragLocked || btnId == -7) {
					switch (btnType) {
					// Type 2 buttons act on press, and only while currentSide's counter
					// [7] differs from computerName. -4 and -3 also set moveDirection.
					case 2:
						if (game.counters[game.currentSide][7] != HG.computerName) {
							touchActive = true;
							holdCounter = 0;
							if (btnId == -4) {
								HG.instance.moveDirection = 1;
							} else if (btnId == -3) {
								HG.instance.moveDirection = 0;
							}
							keyPressed(btnId);
						}
						break;
					case 5:
						return;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * A button acts on release only if the press hit the same index, so sliding off a button
	 * cancels it.
	 */
	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		// A release while paused outside a menu resumes play and does nothing else.
		if (paused && !HG.menuShown) {
			resumeGame();
			return;
		}
		int btn = findButton(x, y);
		// In state 28 releases leave pressedButton and drag values as they are.
		if (state != 28) {
			touchActive = false;
			if (btn >= 0 && pressedButton == btn) {
				short btnType = (short) activeButtons[btn][2];
				short btnId = (short) (activeButtons[btn][2] >> 16);
				if (dragLocked && btnId != -7) {
					return;
				}
				switch (btnType) {
				// The first tap on a menu row selects it and a second tap sends -5. With
				// selectedRow 2, tapping row 2 sends -5, while tapping row 3 just selects it.
				case 0:
					if (HG.selectedRow == btnId) {
						keyPressed(-5);
					} else {
						HG.selectedRow = btnId;
					}
					break;
				// Outside menus, -5 becomes -1 in state 21 or on a computer turn outside state 23,
				// and -6 becomes -1 outside states 21, 25 and 15; keyPressed maps -1 to index 0.
				case 1:
					if (!HG.menuShown) {
						if (btnId == -5) {
							if (HG.canvas.state == 21 || (HG.canvas.state != 23 && game.counters[game.currentSide][7] == HG.computerName)) {
								btnId = -1;
							}
						} else if (btnId == -6 && HG.canvas.state != 21 && HG.canvas.state != 25 && HG.canvas.state != 15) {
							btnId = -1;
						}
					}
					keyPressed(btnId);
					break;
				// Board taps count only on a human turn in state 10; on a computer turn the method
				// returns before the press and drag values are reset.
				case 5:
					if (game.counters[game.currentSide][7] != HG.computerName) {
						if (HG.canvas.state == 10) {
							// Snap the touch position to the board's column grid
							int cellStep = (HG.spriteTable[224] - 2) / 8;
							// With [224] 162, cellStep is 20; boardX 10 and x 57 give 10 + 47 / 20
							// * 20 = 50. A currentPos of 30 then gives key -4 and moveDirection 1.
							int snappedX = HG.instance.boardX + (x - HG.instance.boardX) / cellStep * cellStep;
							int moveKey = -1;
							if (snappedX > game.currentPos) {
								moveKey = -4;
								HG.instance.moveDirection = 1;
							} else if (snappedX < game.currentPos) {
								moveKey = -3;
								HG.instance.moveDirection = 0;
							}
							// Slot 5's id is rewritten to the chosen key so the next line reads it
							// back; a tap on the current column stores -1.
							gameButtons[5][2] = (short) moveKey << 16 & -65536 | 5;
							btnId = (short) (activeButtons[btn][2] >> 16);
							int targetX = HG.instance.boardX + (x - HG.instance.boardX) / cellStep * cellStep;
							dragLocked = true;
							game.nextPos = (short) targetX;
							keyPressed(btnId);
						}
						break;
					}
					return;
				case 6:
					keyPressed(btnId);
					break;
				default:
					break;
				}
			}
			// Clears the press and drag after a release so the next gesture starts fresh.
			pressedButton = -1;
			dragging = false;
			dragDX = 0;
			dragDY = 0;
		}
	}

	/**
	 * Adds up the drag for run to use and moves pressedButton to whatever button is under the
	 * pointer, so releasing elsewhere cancels.
	 */
	protected final void pointerDragged(int x, int y) {
		if (paused && !HG.menuShown) {
			return;
		}
		dragDX += x - pointerX;
		dragDY += y - pointerY;
		pointerX = x;
		pointerY = y;
		int btn = findButton(x, y);
		if (pressedButton != btn) {
			int previous = pressedButton;
			pressedButton = btn;
			if (btn >= 0) {
				short btnType = (short) activeButtons[btn][2];
				short btnId = (short) (activeButtons[btn][2] >> 16);
				switch (btnType) {
				// Dragging across menu rows moves the selection but keeps the original press.
				// After pressing row 2 and dragging to row 3, row 3 is selected and the release
				// there does nothing.
				case 0:
					HG.selectedRow = btnId;
					pressedButton = previous;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Ensures a 20-slot menu array and disables every slot: a word of -1 has a negative type,
	 * which findButton skips.
	 */
	static void resetButtons(int maxButtons) {
		if (menuButtons == null || menuButtons.length != 20) {
			menuButtons = new int[20][3];
			if (usingMenuButtons) {
				activeButtons = menuButtons;
			}
		}
		if (menuButtons != null) {
			int i = menuButtons.length;
			while (--i >= 0) {
				menuButtons[i][2] = -1;
			}
		}
		// Later addButton calls fill slots again from 0.
		buttonCount = 0;
		dragDX = 0;
		dragDY = 0;
	}

	/**
	 * Appends to menuButtons and returns false once all 20 slots are used, so resetButtons must
	 * run first.
	 */
	static boolean addButton(int x, int y, int width, int height, int type, int id) {
		if (menuButtons != null && menuButtons.length > buttonCount) {
			// x and y are cut to 16 bits each: x -1 is stored as 65535 and reads back as (short)
			// -1.
			menuButtons[buttonCount][0] = (short) y << 16 & -65536 | (short) x & 65535;
			menuButtons[buttonCount][1] = (short) height << 16 & -65536 | (short) width & 65535;
			// Type 0 rows at or beyond HG.rowCount are added as disabled.
			if (buttonCount >= HG.rowCount && type == 0) {
				type = -1;
			}
			menuButtons[buttonCount][2] = (short) id << 16 & -65536 | (short) type & 65535;
			++buttonCount;
			return true;
		}
		return false;
	}

	/**
	 * Reports whether menu slot 2's id half is -1; returns false when the array is missing or has
	 * 2 or fewer slots.
	 */
	static boolean isSlotEmpty(int index) {
		boolean empty = false;
		if (menuButtons != null && menuButtons.length > 2) {
			short slotId = (short) (menuButtons[2][2] >> 16);
			if (slotId == -1) {
				empty = true;
			}
		}
		return empty;
	}

	/**
	 * Writes slot 2 of the menu set with a fixed type word and makes the menu set active.
	 */
	static void setSpecialButton(int index, int x, int y, int width, int height, int type, int id) {
		if (menuButtons != null && menuButtons.length > 2) {
			menuButtons[2][0] = (short) y << 16 & -65536 | (short) x & 65535;
			menuButtons[2][1] = (short) height << 16 & -65536 | (short) width & 65535;
			menuButtons[2][2] = -393210;
			activeButtons = menuButtons;
		}
	}

	/**
	 * Places slot 6 only while its id half is -1, then activates the game set even when menu
	 * buttons are in use.
	 */
	static void setGameSlot(int index, int x, int y, int width, int height, int type, int alpha) {
		boolean available = false;
		if (gameButtons != null && gameButtons.length > 6) {
			short slotId = (short) (gameButtons[6][2] >> 16);
			if (slotId == -1) {
				available = true;
			}
		}
		if (available && gameButtons != null) {
			gameButtons[6][0] = (short) y << 16 & -65536 | (short) x & 65535;
			gameButtons[6][1] = (short) height << 16 & -65536 | (short) width & 65535;
			gameButtons[6][2] = -393215;
			activeButtons = null;
			activeButtons = gameButtons;
		}
	}

	/**
	 * Disables slot 6 and re-activates the game set, unless a menu is shown; run calls it when
	 * leaving states 15, 21 and 25.
	 */
	private static void resetGameSlot(int index) {
		if (gameButtons != null && !HG.menuShown) {
			gameButtons[6][2] = -1;
			activeButtons = gameButtons;
		}
	}

	/**
	 * Scans from the last slot down, so a later slot wins where two overlap; returns -1 when
	 * nothing is hit.
	 */
	private static int findButton(int x, int y) {
		int idx = activeButtons.length;
		while (--idx >= 0) {
			// Negative types are disabled, and menu rows (type 0) only count inside the panel's
			// vertical band.
			if ((short) activeButtons[idx][2] == 0 && (y > HG.panelY + HG.panelHeight || y < HG.panelY) || (short) activeButtons[idx][2] < 0) {
				continue;
			}
			short btnX = (short) activeButtons[idx][0];
			int btnY = (short) (activeButtons[idx][0] >> 16);
			short btnW = (short) activeButtons[idx][1];
			int btnH = (short) (activeButtons[idx][1] >> 16);
			// Type 0 buttons scroll with the panel
			if ((short) activeButtons[idx][2] == 0) {
				// This adds cursorY - panelY: with panelY 40 and cursorY 10, a row stored at y 100
				// is hit at y 70.
				btnY -= HG.menuShown ? -(HG.cursorY - HG.panelY) : 0;
			}
			// Edges are inclusive, so a width of -1 can never be hit.
			if (x >= btnX && x <= btnX + btnW && y >= btnY && y <= btnY + btnH) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Clearing pressedButton and the drag stops a press begun on one set from firing on the other.
	 */
	static void switchButtons(boolean useMenu) {
		if (useMenu) {
			activeButtons = menuButtons;
			usingMenuButtons = true;
		} else {
			activeButtons = gameButtons;
			usingMenuButtons = false;
		}
		dragging = false;
		pressedButton = -1;
		dragDX = 0;
		dragDY = 0;
	}

	/**
	 * Screens 24 and 25 get four arrows and screens 30 and 31 get two, matching initMenuButtons
	 * and initGameButtons; otherwise the two game arrows are drawn while no menu is shown.
	 */
	static void paintButtons(Graphics g) {
		int arrowW = HG.spriteTable[134];
		int barUnit = Math.max(HG.spriteTable[135], HG.spriteTable[145]);
		if (HG.currentScreen != 24 && HG.currentScreen != 25) {
			if (HG.currentScreen != 30 && HG.currentScreen != 31) {
				if (!HG.menuShown) {
					short upX = (short) activeButtons[0][0];
					short upY = (short) (activeButtons[0][0] >> 16);
					// Adds back the third-of-height shift applied in state 6, so the sprite sits
					// at the unshifted spot while its touch box is moved.
					HG.drawSprite(g, upX + HG.spriteTable[135] / 3, upY, 13, 0);
					HG.drawSprite(g, (short) activeButtons[1][0] - HG.spriteTable[135] / 3, upY, 13, 1);
				}
				return;
			}
			int scrollVOff = 0 - HG.spriteTable[135] / 2;
			int arrowY = screenHeight / 2 + scrollVOff;
			HG.drawSprite(g, 4, arrowY, 13, 0);
			HG.drawSprite(g, screenWidth - arrowW - 4, arrowY, 13, 1);
			return;
		}
		int scrollVOff = 0 - HG.spriteTable[135] / 2;
		int arrowY = screenHeight / 2 + scrollVOff;
		HG.drawSprite(g, 4, arrowY, 13, 0);
		HG.drawSprite(g, screenWidth - arrowW - 4, arrowY, 13, 1);
		// The second arrow row sits 1.5 times the larger of spriteTable[135] and [145] below the
		// first.
		HG.drawSprite(g, screenWidth / 2 - arrowW - 5, arrowY + barUnit + barUnit / 2, 13, 2);
		HG.drawSprite(g, screenWidth / 2 + 5, arrowY + barUnit + barUnit / 2, 13, 3);
	}

	/**
	 * Touch targets for the four arrows paintButtons draws on screens 24 and 25, with ids -3, -4,
	 * -1 and -2.
	 */
	static void initMenuButtons() {
		int btnW = HG.spriteTable[134];
		int btnH = HG.spriteTable[135];
		int barUnit = Math.max(HG.spriteTable[135], HG.spriteTable[145]);
		int scrollVOff = 0 - HG.spriteTable[135] / 2;
		int rowY = screenHeight / 2 + scrollVOff;
		addButton(4, rowY, btnW, btnH, 1, -3);
		addButton(screenWidth - btnW - 4, rowY, btnW, btnH, 1, -4);
		addButton(screenWidth / 2 - btnW - 5, rowY + barUnit + barUnit / 2, btnW, btnH, 1, -1);
		addButton(screenWidth / 2 + 5, rowY + barUnit + barUnit / 2, btnW, btnH, 1, -2);
	}

	/**
	 * Two side arrows plus a type 6 entry at -1, -1 with size -1, which findButton can never hit.
	 */
	static void initGameButtons() {
		int btnW = HG.spriteTable[134];
		int btnH = HG.spriteTable[135];
		int scrollVOff = 0 - HG.spriteTable[135] / 2;
		int rowY = screenHeight / 2 + scrollVOff;
		addButton(4, rowY, btnW, btnH, 1, -3);
		addButton(screenWidth - btnW - 4, rowY, btnW, btnH, 1, -4);
		addButton(-1, -1, -1, -1, 6, -1);
	}

	protected final void keyPressed(int keyCode) {
		// Marking every key released first means a new press ends any held key: the
		// updateKeyStates below sets each to 10 and clears the marks.
		for (int i = 0; i < 20; ++i) {
			keyHeld[i] = 10;
		}
		// Virtual states are computed here before this press is stored, so the press shows up at
		// run's next updateKeyStates.
		updateKeyStates();
		int keyStateIdx = -1;
		switch (keyCode) {
		case -7:
			keyStateIdx = 17;
			break;
		case -6:
			keyStateIdx = 18;
			break;
		case -5:
			keyStateIdx = 4;
			break;
		case -4:
			keyStateIdx = 2;
			break;
		case -3:
			keyStateIdx = 1;
			break;
		case -2:
			keyStateIdx = 3;
			break;
		case -1:
			keyStateIdx = 0;
			break;
		case KEY_POUND:
			keyStateIdx = 15;
			break;
		case KEY_STAR:
			keyStateIdx = 16;
			break;
		case KEY_NUM0:
			keyStateIdx = 5;
			break;
		case KEY_NUM1:
			keyStateIdx = 6;
			break;
		case KEY_NUM2:
			keyStateIdx = 7;
			break;
		case KEY_NUM3:
			keyStateIdx = 8;
			break;
		case KEY_NUM4:
			keyStateIdx = 9;
			break;
		case KEY_NUM5:
			keyStateIdx = 10;
			break;
		case KEY_NUM6:
			keyStateIdx = 11;
			break;
		case KEY_NUM7:
			keyStateIdx = 12;
			break;
		case KEY_NUM8:
			keyStateIdx = 13;
			break;
		case KEY_NUM9:
			keyStateIdx = 14;
			break;
		}
		// Codes without a mapping are ignored.
		if (keyStateIdx < 0) {
			return;
		}
		// In splash states a key only clears lastActionTime, which skips ahead to the next splash.
		if (state == 2 || state == 1) {
			lastActionTime = 0;
		} else {
			// Clearing keyHeld stops the release mark set above from applying to this key.
			keyState[keyStateIdx] = 20;
			keyHeld[keyStateIdx] = 0;
		}
	}

	/**
	 * Repeats come from keyMap's repeat mode in isKeyDown, not from this callback.
	 */
	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * Sets the key's release mark, which the next updateKeyStates turns into state 10.
	 */
	protected final void keyReleased(int keyCode) {
		switch (keyCode) {
		case -7:
			keyHeld[17] = 10;
			return;
		case -6:
			keyHeld[18] = 10;
			break;
		case -5:
			keyHeld[4] = 10;
			return;
		case -4:
			keyHeld[2] = 10;
			return;
		case -3:
			keyHeld[1] = 10;
			return;
		case -2:
			keyHeld[3] = 10;
			return;
		case -1:
			keyHeld[0] = 10;
			return;
		case KEY_POUND:
			keyHeld[15] = 10;
			return;
		case KEY_STAR:
			keyHeld[16] = 10;
			return;
		case KEY_NUM0:
			keyHeld[5] = 10;
			return;
		case KEY_NUM1:
			keyHeld[6] = 10;
			return;
		case KEY_NUM2:
			keyHeld[7] = 10;
			return;
		case KEY_NUM3:
			keyHeld[8] = 10;
			return;
		case KEY_NUM4:
			keyHeld[9] = 10;
			return;
		case KEY_NUM5:
			keyHeld[10] = 10;
			return;
		case KEY_NUM6:
			keyHeld[11] = 10;
			return;
		case KEY_NUM7:
			keyHeld[12] = 10;
			return;
		case KEY_NUM8:
			keyHeld[13] = 10;
			return;
		case KEY_NUM9:
			keyHeld[14] = 10;
			return;
		default:
			break;
		}
	}

	// Key states: 20 = just pressed, 30 = held, 10 = released; virtual keys: 5 = pressed, 10 = held
	private static void updateKeyStates() {
		// First pass: a virtual key is 5 if any of its physical indices was just pressed, else 10
		// if any is held, else 0. For example, 121 maps 4, 10 and 18, so keyState[10] at 20 gives
		// 5.
		for (int i = 0; i < keyMapSize; ++i) {
			byte[] keyDef = keyMap[i];
			int vkIdx = findKeyIndex(keyDef[0]);
			boolean pressedNow = false;
			boolean heldNow = false;
			int keyDefLen = keyDef.length;
			for (int k = 2; k < keyDefLen; ++k) {
				if (keyState[keyDef[k]] == 20) {
					pressedNow = true;
				} else if (keyState[keyDef[k]] == 30) {
					heldNow = true;
				}
			}
			if (pressedNow) {
				keyStates[vkIdx] = 5;
			} else if (heldNow) {
				keyStates[vkIdx] = 10;
			} else {
				keyStates[vkIdx] = 0;
			}
		}
		// Second pass moves just-pressed keys to held and applies release marks. A press therefore
		// reads 5 on one update and 10 on the updates after it.
		for (int i = 0; i < 20; ++i) {
			if (keyState[i] == 20) {
				keyState[i] = 30;
			}
			if (keyHeld[i] == 10 || keyHeld[i] == 40) {
				keyState[i] = 10;
				keyHeld[i] = 0;
			}
		}
	}

	/**
	 * Linear search from the end; -1 when the code is not in keyMap.
	 */
	private static int findKeyIndex(int keyCode) {
		int idx = -1;
		for (int k = keyMapSize - 1; k >= 0; --k) {
			if (keyCode == keyMap[k][0]) {
				idx = k;
				break;
			}
		}
		return idx;
	}

	/**
	 * True on the one update where the virtual key reads 5, and on every held update for rows with
	 * repeat mode 15 (codes 25, 30, 35); false for unknown codes.
	 */
	static boolean isKeyDown(int keyCode) {
		boolean pressed = false;
		int vkIdx = findKeyIndex(keyCode);
		if (vkIdx >= 0) {
			pressed = keyStates[vkIdx] == 5;
			if (!pressed) {
				byte[] keyDef = keyMap[vkIdx];
				boolean heldAfterPress = keyStates[vkIdx] == 10;
				if (heldAfterPress) {
					// Repeating keys also fire while held
					pressed = keyDef[1] == 15;
				}
			}
		}
		return pressed;
	}

	private void drawLabel(String text, int x, int y, int index, Graphics g, int fontColor, int outlineColor) {
		int opts = itemData[index * 10 + 4];
		int clipX = itemData[index * 10];
		int clipY = itemData[index * 10 + 1];
		int clipW = itemData[index * 10 + 2];
		int clipH = itemData[index * 10 + 3];
		// Flag 256 shrinks the item box to its clip box, flag 128 draws the outline and flag 512
		// the shadow.
		boolean clipped = (opts & 256) == 256;
		boolean hasShadow = (opts & 128) == 128;
		boolean isFlat = (opts & 512) == 512;
		if (clipped) {
			int extraX = itemData[index * 10 + 6];
			int extraY = itemData[index * 10 + 7];
			int extraRight = extraX + itemData[index * 10 + 8];
			int extraBottom = extraY + itemData[index * 10 + 9];
			// Right and bottom edges are taken before the left and top trim. Box x 10 w 100 with
			// clip x 20 w 50: the left trim gives x 20 w 90, and the right edge 110 against 70
			// cuts w to 50.
			int itemRight = clipX + clipW;
			int itemBottom = clipY + clipH;
			if (clipX < extraX) {
				clipW -= extraX - clipX;
				clipX = extraX;
			}
			if (clipY < extraY) {
				clipH -= extraY - clipY;
				clipY = extraY;
			}
			if (itemRight > extraRight) {
				clipW -= itemRight - extraRight;
			}
			if (itemBottom > extraBottom) {
				clipH -= itemBottom - extraBottom;
			}
		}
		// The clip stays set on g after this returns.
		g.setClip(clipX, clipY, clipW, clipH);
		// Flag 128 draws an outline in all eight directions, and flag 512 a single shadow down and
		// right.
		if (hasShadow) {
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		} else if (isFlat) {
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(fontColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setItemClip(int index, int x, int y, int width, int height) {
		itemData[index * 10 + 6] = (short) x;
		itemData[index * 10 + 7] = (short) y;
		itemData[index * 10 + 8] = (short) width;
		itemData[index * 10 + 9] = (short) height;
	}

	/**
	 * index runs 0 to 9. Setting [5] to 1 is what lets drawScrollingText draw the slot.
	 */
	public final void setItemLayout(int index, int x, int y, int width, int height, int flags) {
		itemData[index * 10] = (short) x;
		itemData[index * 10 + 1] = (short) y;
		itemData[index * 10 + 2] = (short) width;
		itemData[index * 10 + 3] = (short) height;
		itemData[index * 10 + 4] = (short) flags;
		itemData[index * 10 + 5] = 1;
	}

	/**
	 * Resets the vertical step and the current offset; the start delay [3] is left as it is.
	 */
	public final void setScrollOffset(int index, int stepX, int step) {
		scrollData[index << 2] = (short) stepX;
		scrollData[(index << 2) + 1] = 0;
		scrollData[(index << 2) + 2] = 0;
	}

	/**
	 * Draws a slot's text using its flags and scrolls it by one step per call. Nothing is drawn
	 * until setItemLayout has run for the slot.
	 */
	public final void drawScrollingText(String text, int index, Font font, Graphics g, int textColor, int shadowColor) {
		String[] lines;
		if (itemData[index * 10 + 5] == 1) {
			boolean wrap = (itemData[index * 10 + 4] & 32) == 32;
			// Flag 32 wraps the text to the item width; otherwise the text is drawn as one line.
			if (wrap) {
				lines = HG.wrapText(text, font, itemData[index * 10 + 2]);
			} else {
				lines = singleLine;
				lines[0] = text;
			}
			int flags = itemData[index * 10 + 4];
			int startX = itemData[index * 10];
			int startY = itemData[index * 10 + 1];
			int itemW = itemData[index * 10 + 2];
			int itemH = itemData[index * 10 + 3];
			int lineH = font.getHeight();
			// Flag 8 centres a single line's height in the box.
			if ((flags & 8) == 8) {
				startY += (itemH - lineH) / 2;
			}
			int textH = lines.length * lineH;
			// Only the first line's width is measured for horizontal scrolling.
			int textW = font.stringWidth(lines[0]);
			boolean alignLeftFlag = (flags & 1) == 1;
			boolean alignRight = (flags & 2) == 2;
			boolean alignCenter = (flags & 4) == 4;
			boolean autoScroll = (flags & 16) == 16;
			boolean fitWidth = (flags & 64) == 64;
			boolean indentFirst = (flags & 128) == 128;
			boolean clipLines = (flags & 32) == 32;
			if (indentFirst) {
				startX++;
			}
			int drawX = 0;
			boolean horizontal = scrollData[index << 2] != 0;
			int stepX = scrollData[index << 2];
			int stepY = scrollData[(index << 2) + 1];
			int startDelay = scrollData[(index << 2) + 3];
			boolean scrolling = false;
			int wrapOffset = -1;
			// Without flag 64, auto-scroll (flag 16) waits for scrollCounter to drop below 0.
			if (!fitWidth) {
				if (autoScroll) {
					if (scrollPending) {
						if (startDelay > 0) {
							scrollPending = false;
							scrollCounter = startDelay;
						}
					} else if (scrollCounter >= 0) {
						scrollCounter--;
					}
					// textW 150 and itemW 100 give 70; once the offset's size reaches 70,
					// wrapOffset becomes 170 and a second copy is drawn 170 px to the right,
					// giving a looping marquee.
					int scrollDist = textW - itemW + 20;
					int currentOffset;
					if ((currentOffset = scrollData[(index << 2) + 2]) < 0) {
						currentOffset = -currentOffset;
					}
					if (textW > itemW && scrollCounter < 0) {
						scrolling = true;
						if (currentOffset >= scrollDist) {
							wrapOffset = textW + 20;
						}
					} else if (stepY == 0) {
						scrollData[(index << 2) + 2] = 0;
					}
					// Vertical text starts again from itemH once the offset's size reaches the
					// text height.
					if (textH > itemH && scrollCounter < 0) {
						scrolling = true;
						if (textH <= currentOffset) {
							scrollData[(index << 2) + 2] = (short) itemH;
						}
					} else if (stepX == 0) {
						scrollData[(index << 2) + 2] = 0;
					}
				}
			} else if (autoScroll) {
				if (textW > itemW) {
					scrolling = true;
				} else if (stepY == 0) {
					scrollData[(index << 2) + 2] = 0;
				}
				if (textH > itemH) {
					scrolling = true;
				} else if (stepX == 0) {
					scrollData[(index << 2) + 2] = 0;
				}
			}
			// Flag 64 keeps the offset between itemH - textH and 0. With itemH 50 and textH 80,
			// -35 is clamped to -30 (mode 1) and 5 to 0 (mode 2).
			if (fitWidth && scrolling) {
				short fitOffset = scrollData[(index << 2) + 2];
				int fitLimit = itemH - textH;
				scrollMode[index] = 0;
				if (fitOffset < fitLimit) {
					scrollData[(index << 2) + 2] = (short) fitLimit;
					scrollMode[index] = 1;
				}
				if (fitOffset > 0) {
					scrollData[(index << 2) + 2] = 0;
					scrollMode[index] = 2;
				}
			}
			g.setFont(font);
			for (int i = 0; i < lines.length; i++) {
				int lineW = font.stringWidth(lines[i]);
				// Flag 1 aligns left, 2 right, and 4 centres, but never left of the item's x.
				if (alignLeftFlag) {
					drawX = startX;
				} else if (alignRight) {
					drawX = startX + (itemW - lineW);
				} else if (alignCenter && (drawX = startX + (itemW - lineW >> 1)) < itemData[index * 10]) {
					drawX = itemData[index * 10];
				}
				int drawY = startY;
				if (horizontal) {
					if ((stepX = scrollData[index << 2]) != 0) {
						drawX += scrollData[(index << 2) + 2];
						// When the trailing copy reaches the item's left edge, the offset goes
						// back to 0, so the loop restarts where the copy was.
						if (lineW > itemW && drawX + wrapOffset <= itemData[index * 10] && wrapOffset != -1) {
							scrollData[(index << 2) + 2] = 0;
						}
					}
				} else {
					drawY += scrollData[(index << 2) + 2];
				}
				boolean clipOk = true;
				// With flag 32, a line is skipped unless it lies fully inside the box.
				if (clipLines) {
					int lineTop = drawY + i * lineH;
					if (lineTop < startY) {
						clipOk = false;
					}
					if (lineTop + lineH > startY + itemH) {
						clipOk = false;
					}
				}
				if (clipOk) {
					drawLabel(lines[i], drawX, drawY + i * lineH, index, g, textColor, shadowColor);
					if (wrapOffset > 0) {
						drawLabel(lines[i], drawX + wrapOffset, drawY + i * lineH, index, g, textColor, shadowColor);
					}
				}
			}
			// The offset moves by the horizontal step if one is set, otherwise by the vertical
			// step; in fit mode it is not moved here.
			if (scrolling) {
				font.stringWidth(lines[0]);
				if (!fitWidth) {
					if (stepX != 0) {
						scrollData[(index << 2) + 2] += stepX;
						return;
					}
					scrollData[(index << 2) + 2] += stepY;
				}
			}
		}
	}

	/**
	 * Set by the MIDlet before the canvas exists.
	 */
	static void configure(boolean init) {
		initialized = init;
	}

	public GameCanvas(HG game) {
		this.game = game;
		// Full-screen mode is set first, so the stored size is the full-screen size.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public final void paint(Graphics g) {
		// With the menu hidden, the state's frame is drawn; with it shown, only the items, the
		// bottom bar and, when changed, the background.
		if (!HG.menuShown) {
			if (state == 28 && overlayScreen != null) {
				overlayScreen.draw(g);
			} else {
				switch (state) {
				case 1:
				case 2: {
					if (!splashLoaded) {
						break;
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					try {
						// splashIndex has already moved past the image shown, so after /s00.png
						// the background is palette[43]; an index out of range falls back to
						// white.
						int bgIdx = 42 + splashIndex;
						g.setColor(palette[bgIdx]);
					} catch (Exception e) {
						g.setColor(16777215);
					}
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (currentImage == null) {
						break;
					}
					g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
				// Loading stage 0 draws a white screen, /s03.png, string 53 wrapped to three
				// quarters of the width, and then the progress bar.
				case 5: {
					LoadingScreen ls = loadingScreen;
					if (ls != null && HG.getString(53) != "") {
						int cx = screenWidth >> 1;
						int cy = screenHeight >> 1;
						switch (ls.stage) {
						case 0: {
							Font gFont = fonts[1];
							int fh = gFont.getHeight();
							g.setColor(16777215);
							g.fillRect(0, 0, screenWidth, screenHeight);
							g.setColor(6916527);
							try {
								if (currentImage == null) {
									currentImage = Image.createImage("/s03.png");
								}
							} catch (Exception e) {
							}
							if (currentImage != null) {
								g.drawImage(currentImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
								// Moves below the image plus a gap of screenHeight / 32.
								cy += currentImage.getHeight() + (screenHeight >> 4 >> 1);
							}
							g.setColor(0);
							String[] wLines = HG.wrapText(HG.getString(53), gFont, screenWidth - (screenWidth >> 2));
							try {
								for (int li = 0; li < wLines.length; ++li) {
									if (li > 0) {
										cy += fh;
									}
									// The first line is drawn one line height above cy.
									g.drawString(wLines[li], cx, cy - fh, Graphics.TOP | Graphics.HCENTER);
								}
							} catch (Exception e) {
							}
							cy += screenHeight >> 4 >> 1;
							break;
						}
						default:
							break;
						}
						// The bar is half the screen wide and a sixteenth tall; at width 240 and
						// progress 50 the fill is 117 * 50 / 100 = 58 px.
						int progress = ls != null ? ls.progress : 0;
						if (progress > 100) {
							progress = 100;
						}
						g.drawRect(cx - (screenWidth >> 1) / 2, cy, screenWidth >> 1, screenHeight >> 4);
						g.fillRect(cx + 2 - (screenWidth >> 1) / 2, cy + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 4) - 3);
					}
					break;
				}
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 18:
				case 19:
				case 20:
				case 23:
				case 24:
				case 25:
				case 26:
					game.drawMainScreen(g);
					break;
				case 21:
					game.drawResults(g);
					break;
				default:
					break;
				}
			}
			// The pause text is drawn over the state's frame; while scoreShown, the panel is shown
			// instead.
			if (resumeAfterPause || paused) {
				Font textFont = fonts[1];
				g.setFont(textFont);
				int cx = screenWidth >> 1;
				int cy = screenHeight >> 1;
				int lineH = textFont.getHeight() + 5;
				g.setClip(0, 0, screenWidth, screenHeight);
				if (game.scoreShown) {
					game.drawResults(g);
					return;
				}
				game.drawBackground(g);
				g.setColor(palette[38]);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString(HG.getString(69), cx, cy - lineH, Graphics.TOP | Graphics.HCENTER);
				g.drawString(HG.getString(131073), cx, cy, Graphics.TOP | Graphics.HCENTER);
				return;
			}
		}
		if (HG.menuShown) {
			if (game.changed) {
				game.drawBackground(g);
			}
			HG.drawItems(g);
			HG.drawBottomBar(g);
		}
	}

	/**
	 * Any system hide pauses the game.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
	}

	/**
	 * After a pause that closed a menu, the menu reopens with its buttons, and screen 7 stays
	 * paused; otherwise play resumes with game buttons.
	 */
	public final void resumeGame() {
		paused = false;
		game.changed = true;
		HG.resumeSounds();
		if (resumeAfterPause) {
			HG.menuShown = true;
			HG.logoShown = true;
			switchButtons(true);
			if (HG.currentScreen == 7) {
				paused = true;
			}
		} else {
			HG.menuShown = false;
			HG.logoShown = false;
			switchButtons(false);
		}
		resumeAfterPause = false;
	}

	/**
	 * Does nothing in state 5, so loading continues.
	 */
	public final void pauseGame() {
		if (state == 5) {
			return;
		}
		paused = true;
		// An open menu is closed and remembered through resumeAfterPause, so the pause screen
		// shows instead.
		if (HG.menuShown || resumeAfterPause) {
			HG.menuShown = false;
			HG.logoShown = false;
			switchButtons(false);
			resumeAfterPause = true;
		}
		// With flag 1 or 5 sounds are paused so they can resume; otherwise all sounds stop.
		if (HG.isFlagSet(1) || HG.isFlagSet(5)) {
			HG.pauseSounds();
		} else {
			HG.stopAllSounds();
		}
	}

	/**
	 * Each tick handles input, then animations and state logic unless paused, then sounds, a
	 * repaint and a sleep.
	 */
	public final void run() {
		while (running) {
			input: {
				// While loading, key states are only aged.
				if (state == 5) {
					updateKeyStates();
				} else if (isKeyDown(90) || isKeyDown(123) && !HG.menuShown && !resumeAfterPause && !paused && state != 21
						|| isKeyDown(124) && !HG.menuShown && !resumeAfterPause && game.scoreShown) {
					// && binds tighter than ||. Virtual key 90 always toggles pause. 123 does so
					// only outside the menu and pause and not in state 21, and 124 only while
					// scoreShown. 123 and 124 flip scoreShown first and then also toggle pause. 90
					// does nothing while waiting.
					if (isKeyDown(123) || isKeyDown(124)) {
						game.scoreShown = !game.scoreShown;
					} else if (isKeyDown(90) && game.scoreShown) {
						break input;
					}
					game.changed = true;
					if (paused && (resumeAfterPause || !HG.menuShown)) {
						resumeGame();
					} else {
						pauseGame();
					}
					updateKeyStates();
				} else {
					// Menu keys: 60 and 55 move the row, 80 runs the right action or the current
					// row, 75 runs the current row, and 85 runs the left action or pops the
					// screen. Screens 30, 31, 24 and 25 pass other keys to their handlers.
					if (HG.menuShown) {
						if ((HG.currentScreen == 30 || HG.currentScreen == 31) && !isKeyDown(85)) {
							game.handleThemeChoice();
							updateKeyStates();
							break input;
						}
						if ((HG.currentScreen == 24 || HG.currentScreen == 25) && !isKeyDown(85)) {
							game.handleNameInput();
							updateKeyStates();
							break input;
						}
						if (isKeyDown(60)) {
							game.changed = true;
							HG.selectNextRow();
						}
						if (isKeyDown(55)) {
							game.changed = true;
							HG.selectPreviousRow();
						}
						if (isKeyDown(80)) {
							game.changed = true;
							if (HG.rightKeyAction >= 0) {
								HG.dispatchAction(HG.rightKeyAction);
							} else {
								HG.runCurrentAction();
							}
						}
						if (isKeyDown(75)) {
							game.changed = true;
							HG.runCurrentAction();
						}
						if (isKeyDown(85)) {
							game.changed = true;
							if (HG.leftKeyAction >= 0) {
								HG.dispatchAction(HG.leftKeyAction);
							} else {
								HG.popState();
							}
						}
					} else if (!resumeAfterPause) {
						// In state 28 the overlay takes the tick's input.
						if (state == 28 && overlayScreen != null && !HG.menuShown) {
							overlayScreen.update();
						} else {
							int dragDir = -1;
							if (!paused) {
								switch (state) {
								// On the computer's turn, input handling stops here for the tick.
								case 10:
									if (game.counters[game.currentSide][7] == HG.computerName) {
										break input;
									}
									// Keys 120 and 119 move the piece one way or the other, and
									// 125 drops it; a sound plays when the target changes.
									if (isKeyDown(120)) {
										dragDir = 4;
										if (game.moveDirection == 1) {
											game.moveDirection = 0;
										}
										if (!dragLocked) {
											// A board tap's nextPos is kept while dragLocked.
											game.nextPos = game.computeNextPosition((byte) 0, game.currentPos, game.nextPos);
										}
										if (game.currentPos != game.nextPos) {
											HG.playSoundGroup(7);
										}
									} else if (isKeyDown(119)) {
										dragDir = 6;
										if (game.moveDirection == 0) {
											game.moveDirection = 1;
										}
										if (!dragLocked) {
											game.nextPos = game.computeNextPosition((byte) 1, game.currentPos, game.nextPos);
										}
										if (game.currentPos != game.nextPos) {
											HG.playSoundGroup(7);
										}
									} else if (isKeyDown(125)) {
										dragDir = 10;
										if (game.isAlignedToCell()) {
											game.column = game.columnAt(game.currentPos);
											if (game.isColumnFree(game.column)) {
												// Side 0 plays piece 1 and side 1 piece 2; the drop
												// happens only when aligned to a cell and the column
												// is free.
												if (game.currentSide == 0) {
													game.placedCell = game.playMove((short) 1, game.column, HG.boardCells, HG.columnTops);
												} else {
													game.placedCell = game.playMove((short) 2, game.column, HG.boardCells, HG.columnTops);
												}
												HG.canvas.setState(11);
											}
										}
									}
									if (dragDir != -1) {
										game.changed = true;
									}
									break;
								case 11:
								case 13:
									// Key 121 speeds up the falling pieces.
									if (isKeyDown(121)) {
										if (game.fallSpeed != game.hurrySpeed) {
											game.fallSpeed = game.hurrySpeed;
										}
									}
									break;
								// From 15, key 121 goes to 24; otherwise the message scrolls.
								case 15:
									if (isKeyDown(121)) {
										HG.playSoundGroup(9);
										HG.canvas.setState(24);
										resetGameSlot(6);
									} else {
										game.scrollMessage();
									}
									break;
								// From results, 121 saves and starts a new round in state 6, while
								// key 40 saves and returns to menu screen 0.
								case 21:
									if (isKeyDown(121)) {
										HG.stopAllSounds();
										game.savePair();
										game.saveRecord(2);
										HG.canvas.setState(6);
										resetGameSlot(6);
									} else if (isKeyDown(40)) {
										game.statusText = null;
										HG.messageLines = null;
										game.savePair();
										game.saveRecord(2);
										HG.navStack.removeAllElements();
										HG.enterScreen(0);
										HG.menuShown = true;
										HG.logoShown = true;
										switchButtons(true);
									}
									break;
								case 23:
									if (isKeyDown(121)) {
										HG.canvas.setState(15);
									}
									break;
								case 25:
									if (isKeyDown(121)) {
										game.tauntSide = -1;
										HG.canvas.setState(9);
										resetGameSlot(6);
									} else {
										game.scrollMessage();
									}
									break;
								default:
									break;
								}
							}
							// Key 122 toggles the board view.
							if (state != 5 && !HG.menuShown && !paused && isKeyDown(122)) {
								game.boardShown = !game.boardShown;
							}
							// Key 40 opens menu screen 7 with the game paused.
							if (state != 5 && state != 21 && isKeyDown(40) && !HG.menuShown && !paused) {
								paused = true;
								HG.navStack.removeAllElements();
								HG.stopAllSounds();
								HG.enterScreen(7);
								HG.menuShown = true;
								HG.logoShown = true;
								switchButtons(true);
								game.queueSounds = true;
							}
						}
					}
					// The menu scrolls by the drag, held between -(totalHeight - panelHeight -
					// panelY) and panelY: with panelY 40, panelHeight 200 and totalHeight 300 the
					// range is -60 to 40.
					if (HG.menuShown) {
						if (dragDY != 0 && HG.totalHeight > HG.panelHeight) {
							HG.cursorY += dragDY;
							int maxScroll = HG.panelY;
							int minScroll = -(HG.totalHeight - HG.panelHeight - HG.panelY);
							if (HG.cursorY > maxScroll) {
								HG.cursorY = maxScroll;
							} else if (HG.cursorY < minScroll) {
								HG.cursorY = minScroll;
							}
						}
					} else if (Math.abs(dragDX) < 5) {
						Math.abs(dragDY);
					}
					// The drag is used up each tick.
					dragDX = 0;
					dragDY = 0;
					updateKeyStates();
				}
			}
			if (!paused) {
				if (HG.animations != null) {
					int row = HG.animations.length;
					while (--row >= 0) {
						if (HG.animations[row] != null) {
							HG.advanceFrame(HG.animations[row]);
						}
					}
				}
				switch (state) {
				// Every 3000 ms a splash loads: indices 0 to 2 load /s00.png to /s02.png. At 3, or
				// when a load fails, a LoadingScreen is created.
				case 1:
					if (System.currentTimeMillis() < lastActionTime + 3000L && lastActionTime != 0L) {
						break;
					}
					lastActionTime = System.currentTimeMillis();
					try {
						if (splashIndex == 3) {
							new LoadingScreen(HG.canvas, 0, 527);
							break;
						}
						if (splashIndex < 3) {
							currentImage = Image.createImage(new StringBuffer().append("/s0").append(splashIndex).append(".")
									.append("png").toString());
							splashLoaded = true;
						} else {
							currentImage = Image.createImage(new StringBuffer().append("/s").append(splashIndex).append(".")
									.append("png").toString());
							splashLoaded = true;
						}
						// Preloader.advance runs after each attempt, except when index 3 breaks
						// out above.
						++splashIndex;
					} catch (Exception e) {
						currentImage = null;
						splashLoaded = false;
						splashIndex = 4;
						new LoadingScreen(HG.canvas, 0, 527);
					}
					Preloader.advance(game);
					break;
				// Splashes keep loading until one fails to load, which opens menu screen 8 in
				// state 4.
				case 2:
					if (System.currentTimeMillis() < lastActionTime + 3000L && lastActionTime != 0L) {
						break;
					}
					lastActionTime = System.currentTimeMillis();
					try {
						if (splashIndex < 10) {
							currentImage = Image.createImage(new StringBuffer().append("/s0").append(splashIndex).append(".")
									.append("png").toString());
						} else {
							currentImage = Image.createImage(new StringBuffer().append("/s").append(splashIndex).append(".")
									.append("png").toString());
						}
						++splashIndex;
					} catch (Exception e) {
						currentImage = null;
						setState(4);
						HG.enterScreen(8);
						HG.menuShown = true;
						HG.logoShown = true;
						switchButtons(true);
					}
					break;
				case 3:
					HG.instance.destroyApp(false);
					break;
				// Checks run on alternate ticks: the first tick sets startTime, the next clears it
				// and moves to 10 when the intro deadline has passed or sound groups 2 to 5 all
				// report a nonzero state. After more than 1000 ms, startTime restarts.
				case 6:
					if (System.currentTimeMillis() < game.startTime + 1000L && game.startTime != 0L) {
						game.startTime = 0L;
						if (game.introDeadline <= lastFrameTime) {
							setState(10);
							break;
						}
						if (HG.getSoundState(2) != 0 && HG.getSoundState(3) != 0 && HG.getSoundState(4) != 0 && HG.getSoundState(5) != 0) {
							setState(10);
						}
						break;
					}
					game.startTime = System.currentTimeMillis();
					break;
				// Once the block's moves are used up, state 9 waits 500 ms and starts the slide
				// (18), which leads to 12, 13 and then 14.
				case 9:
					if (game.movesToTurn == 0) {
						if (game.startTime == 0L) {
							game.startTime = System.currentTimeMillis();
							break;
						}
						if (System.currentTimeMillis() >= game.startTime + 500L) {
							HG.canvas.setState(18);
							game.startTime = 0L;
						}
					}
					break;
				// A human's piece (10) and a computer's after its opening (20) move with mode 1;
				// state 26 moves with mode 0.
				case 10:
				case 20:
					game.updatePosition(game.moveDirection, 1);
					break;
				case 11:
					game.settlePiece();
					break;
				case 12:
					// -100 marks the block as done, so the next state 9 calls configureByMode.
					game.movesToTurn = -100;
					if (game.startTime == 0L) {
						game.startTime = System.currentTimeMillis();
						break;
					}
					// The turn ends 500 ms after entry, once sound group 14 reports a nonzero
					// state.
					if (System.currentTimeMillis() >= game.startTime + 500L && HG.getSoundState(14) != 0) {
						HG.stopAllSounds();
						HG.canvas.setState(13);
						game.startTime = 0L;
					}
					break;
				// Falling ends when updateFallingPieces returns false; the lines are then checked.
				case 13:
					if (!game.updateFallingPieces()) {
						setState(14);
						game.startTime = 0L;
						HG.fallEnded = true;
					}
					break;
				case 14: {
					// Each entry is the side findLines found a line for, or -100 for none. The array
					// holds two entries, so sidesToCheck must be at most 2.
					byte[] sideWithLine = new byte[] {-100, -100};
					game.foundLines = new Vector();
					for (int side = 0; side < game.sidesToCheck; ++side) {
						sideWithLine[side] = game.findLines((byte) side);
					}
					// If neither player has a line and no column is free, the result is 2; if a
					// column is free, play continues. If both have a line the result is also 2. A
					// single player with a line becomes winner, and its [8] counter is raised.
					if (sideWithLine[0] == -100 && sideWithLine[1] == -100) {
						if (sideWithLine[0] == -100 && sideWithLine[1] == -100 && !game.hasFreeColumn()) {
							game.winner = 2;
							HG.playSoundGroup(6);
							game.movesToTurn = -100;
							game.rotation = -100;
							HG.canvas.setState(15);
							break;
						}
						// HG.fallEnded is set when falling ends in state 13, so the first pass here
						// clears it instead of playing sound group 8.
						if (!HG.fallEnded) {
							HG.playSoundGroup(8);
						} else {
							HG.fallEnded = false;
						}
						if (game.tauntSide != 0 && game.tauntSide != 1) {
							setState(9);
							break;
						}
						if (game.tauntSide == 0) {
							HG.setFrameState(HG.animations[6], 3);
						} else {
							HG.setFrameState(HG.animations[7], 4);
						}
						setState(25);
						break;
					}
					if (sideWithLine[0] != -100 && sideWithLine[1] != -100) {
						game.winner = 2;
					} else if (sideWithLine[0] != -100) {
						game.winner = sideWithLine[0];
						game.counters[game.winner][8]++;
					} else if (sideWithLine[1] != -100) {
						game.winner = sideWithLine[1];
						game.counters[game.winner][8]++;
					}
					// Difficulty is adjusted with true when the computer side won.
					if (game.winner != 2) {
						if (HG.computerName == game.counters[game.winner][7]) {
							game.adjustDifficulty(true);
						} else {
							game.adjustDifficulty(false);
						}
					}
					HG.playSoundGroup(6);
					game.movesToTurn = -100;
					game.rotation = -100;
					HG.canvas.setState(23);
					break;
				}
				// The slide has finished once slideSpeed reaches 0.
				case 18:
					if (game.slideSpeed == 0) {
						HG.playSoundGroup(14);
						HG.canvas.setState(12);
					}
					break;
				// Results show one second after the pieces stop moving.
				case 24:
					if (!game.hasMovingPieces()) {
						if (game.startTime == 0L) {
							game.startTime = System.currentTimeMillis();
							break;
						}
						if (System.currentTimeMillis() >= game.startTime + 1000L) {
							HG.stopAllSounds();
							HG.canvas.setState(21);
							HG.playSoundGroup(1);
							game.startTime = 0L;
						}
					}
					break;
				case 26:
					game.updatePosition(game.moveDirection, 0);
					break;
				default:
					break;
				}
			}
			if (HG.queueSounds) {
				HG.playPendingSound();
			}
			try {
				repaint();
				serviceRepaints();
			} catch (Exception e) {
			}
			// A 30 ms tick sleeps 70 ms; ticks of 100 ms or more do not sleep.
			long elapsed = System.currentTimeMillis() - lastFrameTime;
			if (elapsed < 100L) {
				try {
					Thread.sleep(100L - elapsed);
				} catch (Exception e) {
				}
			}
			// When state 6 compares lastFrameTime with game.introDeadline, it holds the end of the
			// previous frame.
			lastFrameTime = System.currentTimeMillis();
		}
		// Leaves no virtual key at just-pressed once the loop stops.
		for (int i = 0; i < keyMapSize; i++) {
			int vkIdx = findKeyIndex(keyMap[i][0]);
			if (keyStates[vkIdx] == 5) {
				keyStates[vkIdx] = 10;
			}
		}
	}

	public final void sizeChanged(int newW, int newH) {
		screenWidth = newW;
		screenHeight = newH;
	}

	/**
	 * Phase 0 loads language, game data, sounds, sprite flags, animations and the overlay, raising
	 * loading progress with yields so the loading screen can repaint. Every phase loads the logo
	 * once and calls loadImages.
	 */
	public final void initScreen(int phase) {
		if (phase == 0) {
			HG.loadLocale();
			// The property may be null, in which case selectLanguage receives null.
			String locale = System.getProperty("microedition.locale");
			if (locale != null) {
				locale = locale.toUpperCase();
			}
			HG.selectLanguage(locale);
			loadingScreen.progress = 10;
			Thread.yield();
			HG.initGame();
			loadingScreen.progress = 15;
			Thread.yield();
		}
		switch (phase) {
		case 0:
			lastActionTime = System.currentTimeMillis();
			HG.initSounds();
			int spriteId = HG.spriteImages.length;
			// Entries whose [i*10+8] is 1 or 2 get [i*10+9] set. spriteTable must hold at least
			// 10 entries per sprite image.
			while (--spriteId >= 0) {
				if (HG.spriteTable[spriteId * 10 + 8] == 1) {
					HG.spriteTable[spriteId * 10 + 9] = 1;
				}
			}
			spriteId = HG.spriteImages.length;
			while (--spriteId >= 0) {
				if (HG.spriteTable[spriteId * 10 + 8] == 2) {
					HG.spriteTable[spriteId * 10 + 9] = 1;
				}
			}
			HG.initAnimations();
			loadingScreen.progress = 35;
			Thread.yield();
			try {
				// Holds the bar at 35 for about a second before 75.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			loadingScreen.progress = 75;
			Thread.yield();
			overlayScreen = new OverlayScreen(game);
			break;
		default:
			break;
		}
		try {
			if (logoImage == null) {
				logoImage = Image.createImage("/game_logo.png");
			}
		} catch (Exception e) {
		}
		HG.loadImages();
	}
}

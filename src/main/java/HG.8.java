import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener, PlayerListener {

	private static short[][] bonusTable = {{43, 1, 55, 25},{44, 2, 52, 28},{45, 3, 53, 31},{46, 2, 54, 34}};
	public boolean changed = true;
	private short scrollOffs = 0;
	Vector items = new Vector();
	private short[][] shortTable;
	public int[][] counters = new int[2][9];
	private short firstIndex = -1;
	private short secondIndex = -1;
	private short indexCount = 0;
	private short thirdIndex = -1;
	private short indexStep = 1;
	public short shortCounter = 1;
	public byte modeFlag = 1;
	public byte stateFlag = 0;
	public long timestamp = 0L;
	private static String[] storeNames = {"MAIN", "GAME", "POINTER", "Z_HG_ADDITIONAL"};
	public static short[] layoutMetrics;
	static int cursorY = 0;
	private static int itemY = 0;
	static int selectedRow = 0;
	static int currentScreen = -1;
	
	static Stack navStack = new Stack();
	
	private static int focusIndex = -1;
	
	private static int bottomIconArg = -1;
	
	public String statusText = null;
	static String[] lastMessages = null;
	private static int[] coordsX;
	int lastSound = -1;
	private static char[] dateSeparators = {'-', ':', '/',  '.'};
	
	private static int[] levelScore = {0, 0};
	
	private static int[] codeDigits;
	
/* <Interface state> */	

	private static int[][] gridA;
	private static int activeSlot = -1;
	private static int[][] gridB;
	private static int[][] gridC;
	private static int[][] gridD;

	private static byte currentTheme = 0;
	private static byte digitIndex;
	private static byte currentBranch;
	
	public static int flagMask = 99;
	
	private static int[] branchPath = {-1, -1};
	
 	private static int[] colorIndex = {0, 0};		
 	
	private int lastResult = -1;

	static HG instance = null;	
	
	private static Random random = new Random();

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
		if ((data = readRecord(id)) != null) {
			ByteArrayInputStream byteIn = null;
			DataInputStream in = null;
			try {
				byteIn = new ByteArrayInputStream(data);
				in = new DataInputStream(byteIn);
				
				// Ids other than 2 and 4 read nothing; the result is always 0 and read errors are
				// swallowed.
				switch (id) {
					case 2:
						readGrid(in);
						break;
					case 4:
						readSlots(in);
						break;					
				}
			} catch (Exception e) {} 
		}
		return 0;
	}	

	public final int saveRecord(int id) {
		ByteArrayOutputStream byteOut = null;
		DataOutputStream out = null;
		try {
			byteOut = new ByteArrayOutputStream();
			out = new DataOutputStream(byteOut);
			
			switch (id) {
				case 2:
					writeGrid(out);
					break;
				case 4:
					writeSlots(out);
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
	
	private static void writeGrid(DataOutputStream out) throws IOException {
		for (int i = 0; i < gridA.length; ++i)
			for (int j = 0; j < gridA[i].length; ++j)
					out.writeInt(gridA[i][j]);
	}

	private static void readGrid(DataInputStream in) {
		try {
			// The record must hold exactly 24 ints in the row order writeGrid uses.
			gridA = new int[6][4];
			for (int i = 0; i < gridA.length; ++i)
				for (int j = 0; j < gridA[i].length; ++j)
					gridA[i][j] = in.readInt();			

		} catch (Exception e) {}
	}

	private static void writeSlots(DataOutputStream out) {
		try {
			for (int i = 0; i < gridB.length; ++i) {
				out.writeInt(gridB[i][0]);
			}
			
		} catch (Exception e) {}
	}

	private static void readSlots(DataInputStream in) {
		try {
			// Only the first int of each row is stored; the second comes back 0, and after a short
			// read the remaining rows keep 0 rather than -1.
			gridB = new int[4][2];
			for (int i = 0; i < gridB.length; ++i) {
				gridB[i][0] = in.readInt();			
			}

		} catch (Exception e) {}
	}

/*</Работа с хранилищем>*/	
	
/* <Рисование>*/	
	private static void drawLabel(Graphics graphics, String text, int x, int y, int width, int height, int anchor, int unused) {
		graphics.setColor(GameCanvas.palette[35]);
		graphics.drawString(text, x, y, anchor);
	}

/*</Рисование>*/

	
	public final void updateMenuScroll() {
		lastSound = -1;
		
		if (GameCanvas.isKeyDown(15)) {
			// Both window bounds move together, so the number of shown lines stays the same while
			// scrolling.
			if (coordsX[6] > 0) {
				--coordsX[6];
				--coordsX[7];
				changed = true;
				levelScore[0] = 3;
				levelScore[1] = 0;
			}
		
		} else if (GameCanvas.isKeyDown(20)) {
			if (coordsX[7] < coordsX[4]) {
				++coordsX[6];
				++coordsX[7];
				changed = true;
				levelScore[0] = 0;
				levelScore[1] = 3;
			}

		}
		
		// When the window holds exactly all lines, lastSound stays -1.
		if (coordsX[5] == coordsX[4]) {
			return;
		}
		
		if (coordsX[6] == 0) {
			lastSound = 1;

		} else if (coordsX[6] > 0 && coordsX[7] < coordsX[4]) {
			lastSound = 2;

		} else if (coordsX[7] == coordsX[4]) {
			lastSound = 0;
		}
	}
	
	public static void layoutText(String text, int outline, int height, int topY) {
		if (text == null)
			return;
		
		 levelScore[0] = 0;
		 levelScore[1] = 0;
		
		 coordsX = null;
		coordsX = new int[8];
		// Usable width is rounded down to a multiple of layoutMetrics[494]; a 176-pixel screen
		// with a step of 10 gives 170.
		coordsX[2] = (GameCanvas.screenWidth - 6) / layoutMetrics[494] * layoutMetrics[494]; // maxRight: ширина читабельной части экрана
		coordsX[0] = 3;
		
		String textCopy = text;
		lastMessages = wrapText(text, GameCanvas.fonts[3], coordsX[2] - layoutMetrics[514] - 4 - 2);
		// Text height is rounded up to the next step of layoutMetrics[495], adding a full step
		// even when exact: 3 lines of a 14-pixel font need 50, which becomes 60 with a step of 10.
		coordsX[3] = (((lastMessages.length * (GameCanvas.fonts[3].getHeight() + 2) + 2) / layoutMetrics[495]) + 1) * layoutMetrics[495];		
		
		// The box is capped at two thirds of the height left after layoutMetrics[167] and [15],
		// rounded down to the same step.
		if (coordsX[3] > (((GameCanvas.screenHeight - layoutMetrics[167] - 2 - layoutMetrics[15]) / 3) << 1) / layoutMetrics[495] * layoutMetrics[495]) {
			coordsX[3] = (((GameCanvas.screenHeight - layoutMetrics[167] - 2 - layoutMetrics[15]) / 3) << 1) / layoutMetrics[495] * layoutMetrics[495];			
		}
		
		if (GameCanvas.screenHeight > (((GameCanvas.screenHeight - layoutMetrics[167] - 2 - layoutMetrics[15]) / 3) << 1) / layoutMetrics[495] * layoutMetrics[495]) {
			coordsX[1] = (topY - -layoutMetrics[237]) - coordsX[3];
		
		} else {
			coordsX[1] = topY;
		}
				
		// coordsX holds left, top, width, height, total lines, lines that fit, first shown line
		// and the exclusive end of the shown window, in that order.
		int lineCount = (coordsX[3] - 2) / (GameCanvas.fonts[3].getHeight() + 2);
		coordsX[4] = lastMessages.length; 
		coordsX[5] = lineCount; 
		
		coordsX[6] = 0;
		
		if (coordsX[4] < coordsX[5]) {
			coordsX[7] = coordsX[4];
		
		} else {
			coordsX[7] = coordsX[5];
		
		}
		
	} 

/* <Меню>*/

private static void updateEntry(int index, int newSize) {
        if (index < 0 || index >= itemRows.length) {
            return;
        }

        int[] entry = itemRows[index];
        int limit = entry[3];
        int fillStart = 0;
        int payloadTail = 0;

        int blockStart = 0;
        int payloadValue = 0;
        int slotCount = newSize;
        int selfOffset = 0;

        if (index == 22) {
            // Every gridD theme is marked free again before the list is rebuilt.
            resetStates();
            fillStart = limit << 2;
            payloadValue = 36;
            blockStart = 16;
            payloadTail = -1;
        } else if (index == 23) {
            selfOffset = 1;
            fillStart = (limit + selfOffset) << 2;
            payloadValue = 37;
            blockStart = 20;
            payloadTail = currentBranch;
            slotCount--;
            // gridC is cleared before the size check below, so a rejected size still leaves it
            // empty.
            for (int i = 0; i < gridC.length; ++i) {
                gridC[i][0] = -1;
            }
        }

        if (slotCount < 0 || slotCount > 4) {
            return;
        }

        // Entries are groups of four ints, and entry[3] is the number of leading groups kept; the
        // head and slot groups must end exactly where the copied tail begins.
        int[] updated = new int[blockStart + (slotCount << 2)];
        System.arraycopy(entry, 0, updated, 0, limit << 2);
        // The last 8 ints, two groups of four, move to just after the slots; for index 22 with
        // newSize 3 the array is 16 + 12 = 28 ints and the tail starts at 20.
        System.arraycopy(entry, entry.length - 8, updated, (slotCount + 2 + selfOffset) << 2, 8);
        if (index == 23) {
            updated[(limit << 2) + 0] = flagMask;
            updated[(limit << 2) + 1] = payloadValue;
            updated[(limit << 2) + 2] = 101;
            updated[(limit << 2) + 3] = 0;
        }

        int write = 0;
        int cursor = selfOffset;
        // For index 23 this walks newSize slots of gridB and skips currentBranch, so newSize - 1
        // groups are written after the extra flagMask group, numbered from 1.
        for (int i = 0; i < (slotCount + selfOffset); ++i) {
            if (i == payloadTail) {
                continue;
            }
            updated[fillStart + (write << 2)] = gridB[i][0];
            updated[(fillStart + (write << 2)) + 1] = payloadValue;
            updated[(fillStart + (write << 2)) + 2] = 101;
            updated[(fillStart + (write << 2)) + 3] = cursor;
            ++cursor;
            ++write;
        }

        if (index == 23) {
            for (int i = 0; i < (slotCount + selfOffset); ++i) {
                // gridC is rebuilt from the first int of each group, starting at the flagMask
                // group, so gridC[0] is always flagMask.
                gridC[i][0] = updated[(limit + i) << 2];
            }
            if (countUsed(gridC) == 1) {
                updated[(updated.length - 8) + 3] = -1;
            } else {
                updated[(updated.length - 8) + 3] = 3;
            }
        }

        itemRows[index] = updated;
    }
	
/* </Меню>*/

/* <Игровой код> */	
	
	/*
	 * Удаляет слот из переданного массива 
	 * */
	private static int[][] removeRow(int removeIndex, int[][] sourceGrid) {
		// копируем массив, который хотим обновить
		int[][] currentGrid = new int[sourceGrid.length][2];
		// Only row references are copied, so the rows kept in the result are the caller's own
		// arrays, not copies.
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
		// The last row is always a freshly allocated one, so marking it free with -1 never touches
		// sourceGrid.
		updatedGrid[currentGrid.length - 1][0] = -1;
		return updatedGrid;
	}
	
	private static void removeMatching(int key) {
		if (gridA == null) {
			return;
		}
		int[][] original = new int[6][4];
		// Rows are shared with gridA, so the -1 marks below also land in gridA's rows; gridA is
		// replaced before compaction anyway. original has six rows, so gridA must not have more.
		System.arraycopy(gridA, 0, original, 0, gridA.length);

		for (int r = 0; r < gridA.length; ++r) {
			if (gridA[r][0] == key || gridA[r][2] == key) {
				for (int c = 0; c < original[r].length; ++c) {
					original[r][c] = -1;
				}
			}
		}

		gridA = null;
		clearGrid();

		int target = 0;
		// Surviving rows keep their order and move to the front; matched rows and rows already
		// free are both dropped.
		for (int r = 0; r < original.length; ++r) {
			if (original[r][0] != -1) {
				for (int c = 0; c < original[r].length; ++c) {
					gridA[target][c] = original[r][c];
				}
				++target;
			}
		}
	}

	private static void clearLowestRow() {
		int best = Integer.MAX_VALUE;
		int bestRow = -1;
		for (int r = 0; r < gridA.length; ++r) {
			// Free rows hold -1 in both counters and sum to -2, so they win over any row with
			// counters of zero or more; on a tie the first row is cleared.
			if (best > (gridA[r][1] + gridA[r][3])) {
				best = (gridA[r][1] + gridA[r][3]);
				bestRow = r;
			}
		}
		
		if (bestRow >= 0) {
			for (int c = 0; c < gridA[bestRow].length; ++c) {
				gridA[bestRow][c] = -1;
			}
		}
	}
	
	
	public final void saveCursor() {
		// With no active slot yet, row 0 is overwritten.
		if (activeSlot < 0) {
			activeSlot = 0;
		} 

		gridA[activeSlot][0] = counters[0][7];
		gridA[activeSlot][1] = counters[0][8];
		gridA[activeSlot][2] = counters[1][7];
		gridA[activeSlot][3] = counters[1][8];
	}
	
	
	/*
	 * Возвращает false, если пары нет в grid и свободного слота не осталось
	 * */
	public final boolean findOrAddSlot(boolean addIfMissing) {
		// Both counts start at 0, so a pair that is not found begins with zero.
		counters[0][8] = 0;
		counters[1][8] = 0;
		boolean rows = false;
		boolean found = false;
		if (gridA == null) {
			clearGrid();
		}
		
		for (int i = 0; i < gridA.length; ++i) {
			// The pair matches in either order; when it is stored reversed, the counts are swapped
			// back so counters[0][8] always belongs to counters[0][7].
			if (counters[0][7] == gridA[i][0] && counters[1][7] == gridA[i][2]) {
				counters[0][8] = gridA[i][1];
				counters[1][8] = gridA[i][3];
				found = true;
				rows = true;
				activeSlot = i;
				break;
			} else if (counters[1][7] == gridA[i][0] && counters[0][7] == gridA[i][2]) {
				counters[1][8] = gridA[i][1];
				counters[0][8] = gridA[i][3];
				found = true;
				rows = true;
				activeSlot = i;
				break;
			}
		}
				
		if (!found) {
			int index = 0;
			// length + 1 stands for no free row and fails the bound check below.
			int j = gridA.length + 1;
			for (int i = 0; i < gridA.length; ++i) {
				if (gridA[i][0] == -1) {
					j = i;
					break;
				}
			}
			index = j;
			if (index < gridA.length) {
				
				
				if (addIfMissing) {
					gridA[index][0] = counters[0][7];
					gridA[index][1] = 0;
					gridA[index][2] = counters[1][7];
					gridA[index][3] = 0;
					activeSlot = index;
				}
				// Also true when a free row exists but addIfMissing is false and nothing was
				// written.
				rows = true;
			} 
			
		}
		
		return rows;
	}
	
	
	private static byte wrapIndex(byte index) {
		// Any negative index maps to 3 and anything else to index % 4, so stepping down from 0
		// gives 3 and up from 3 gives 0.
		byte result = (index < 0) ? (byte) (4 - 1) : (byte) (index % 4);
		result = (byte) (result % 4);
		if (result < 0) {
			result = (byte) -result;
		}
		return result;
	}

	
	public final void handleNavigation() {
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

		if ((GameCanvas.isKeyDown(75) || GameCanvas.isKeyDown(80)) && gridD[currentTheme][1] == 0) {
			int value = 0;			
			if (codeDigits != null) {
				// Three digits, each 0 to 25, are packed one per byte; {1, 2, 3} gives 1 + 512 +
				// 196608 = 197121.
				value = codeDigits[0] + (codeDigits[1] << 8) + (codeDigits[2] << 16);
			}
			int size = 0;
			if (currentScreen == 30) {					
				if (codeDigits != null) {
					// The used count serves as the write index, so used entries must sit at the
					// front and fewer than four may be in use.
					size = countUsed(gridB);
					
					gridB[size][0] = value;
					
					counters[0][7] = gridB[size][0];
					counters[0][1] = (short)size;
					
					codeDigits = null;
				}
				counters[0][2] = (short)currentTheme;
				counters[0][3] = counters[0][2];
				// -1 marks this theme taken until resetStates clears it.
				gridD[currentTheme][1] = -1;		
				navStack.removeAllElements();
				
				enterScreen(21);
				currentTheme = wrapIndex((byte)(currentTheme+1));	
				
				instance.saveRecord(4);
			
			} else {
				if (codeDigits != null) {
					size = countUsed(gridC);
					gridC[size][0] = value;
					counters[1][7] = gridC[size][0];
					counters[1][1] = (short)size;
					
					int othersize = countUsed(gridB);
					gridB[othersize][0] = value;
					codeDigits = null;					
					instance.saveRecord(4);
				}
				
				counters[1][2] = (short)currentTheme;
				counters[1][3] = counters[1][2];
				
				if (!findOrAddSlot(false)) {
					// Three values are pushed in this order, so the restore must pop cursorY first
					// and the screen last.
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
	
	
	public final void handleDigitInput() {
		if (GameCanvas.isKeyDown(65)) {
			if (digitIndex > 0) {
				--digitIndex;
			}
		}
		if (GameCanvas.isKeyDown(70)) {
			if (digitIndex < 2) {
				++digitIndex;
			}		
		} 
		
		// digitIndex stays between 0 and 2, and codeDigits must already exist from initCode.
		if (GameCanvas.isKeyDown(55)) {
			if (digitIndex < 3) {
				// Each digit cycles through 0 to 25; stepping down adds 25, so 0 goes to 25
				// instead of -1.
				codeDigits[digitIndex] = (short) ((codeDigits[digitIndex] + 1) % 26);
			}
		} 
		if (GameCanvas.isKeyDown(60)) {
			if (digitIndex < 3) {
				codeDigits[digitIndex] = (short) ((codeDigits[digitIndex] + 26 - 1) % 26);
			}
		} 
		
		if (GameCanvas.isKeyDown(75) || GameCanvas.isKeyDown(80)) {
			// Key 75 on the first two digits only moves to the next digit; key 80, or 75 on the
			// last digit, submits the code.
			if (digitIndex < 2 && !GameCanvas.isKeyDown(80)) {
				++digitIndex;
				return;
			}
			boolean rows = false;
			int value = codeDigits[0] + (codeDigits[1] << 8) + (codeDigits[2] << 16);
    		int size = 0;
			for (int[] row : gridB) {
				if (row[0] == value) {
					rows = true;
				}
			}
			// A code already in gridB leads to screen 10 instead of a new entry.
			if (!rows) {
				if (!isFlagSet(0)) {
					stopAllSounds();
					playSoundGroup(10+currentTheme);     
				}
				if (currentScreen == 24) {	
					size = countUsed(gridB);
					currentBranch = (byte) size;
					branchPath[0] = (byte) size;
					navStack.push(new Integer(currentScreen));
					navStack.push(new Integer(selectedRow));
					navStack.push(new Integer(cursorY));					
					enterScreen(30);
					
				} else if (currentScreen == 25) {		
					size = countUsed(gridC);
					branchPath[0] = (byte) size;
					navStack.push(new Integer(currentScreen));
					navStack.push(new Integer(selectedRow));
					navStack.push(new Integer(cursorY));
					enterScreen(31);				
				} 	
			
			} else
				enterScreen(10);		
			
		}	
	}
	
		
	private static int[] initCode() {
		digitIndex = 0;
		codeDigits = new int[3];
		codeDigits[0] = 0;
		codeDigits[1] = 0;
		codeDigits[2] = 0;
		return codeDigits;
	}
	
	private static void resetStates() {
		for (int i = 0; i < gridD.length; ++i) {
			gridD[i][0] = i;
			gridD[i][1] = 0;
		}
	}
	
		
	public static void initGame() {	
		branchPath[0] = -1;
		branchPath[1] = -1;
		
		// A saved record replaces gridB; without one gridB starts empty and is filled with -1
		// below.
		if (recordStoreExists(4)) {
			instance.loadRecord(4);
			
		} else			
			gridB = new int[4][2];
		
		if (GameCanvas.altMode) {
			flagMask = 526848;
		} else {
			flagMask = 524288;
		}
		
		gridD = new int[4][2];
		gridC = new int[4][2];

		currentTheme = 0;
	
		resetStates();
		
		for (int i = 0; i < gridC.length; ++i) {
			if (!recordStoreExists(4)) {
				gridB[i][0] = -1;
			}
			gridC[i][0] = -1;
		}
		
	}
	
/*</Игровой код> */	

/* <Обработка объектов массива> */	 
    private static int countUsed(int[][] array) {
        int count = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] != -1) {
                ++count;
            }
        }
        return count;
    }

    private static int findFreeIndex(int[][] array) {
        int free = -1;
        for (int i = 0; i < array.length; ++i) {
            // -1 in the first int marks a free row; -1 is returned when none is free.
            if (array[i][0] == -1) {
                free = i;
                break;
            }
        }
        return free;
    }	
    
    private static int countGridRows() {
    	int filled = 0;
		if (gridA != null) {
			for (int i = 0; i < gridA.length; ++i) {
				if (gridA[i][0] != -1) {
					++filled;
				}
			}
		}
		return filled;
	}
	
	
	private static void clearGrid() {
		gridA = new int[6][4];
		for (int i = 0; i < gridA.length; ++i) {
			for (int j = 0; j < gridA[i].length; ++j) {
				gridA[i][j] = -1;
			}
		}
	}
	
	private static boolean isPlayable(int col, short[] counts) {
		if (counts[col] < 151 && counts[col] != 129 && counts[col] != 143 && counts[col] != 144 && counts[col] != 136 && counts[col] != 149 && counts[col] != 150) {
			return true;
		}
		return false;
	}
	
	private static int markAndAdvance(short token, int col, short[] state, short[] counts) {
		int idx = counts[col];
		// Cells holding 99 are never overwritten or cleared by the search.
		if (state[idx] != 99) {
			state[idx] = token;
		}
		// counts[col] is the next free cell of the column in state; each move steps it by 14 and
		// the undo below steps it back.
		counts[col] += 14;
		return idx;
	}
	
	
	private int chooseMove(int depth, short token, int[] choice, int depthLimit, short[] state, short[] counts) {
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
			if (!isPlayable(col, counts) || !isColumnFree(col - 3)) {
				continue;
			} 
			
			// The first playable column is the fallback choice; with none, choice[0] stays -1.
			if (choice[0] == -1) choice[0] = col;

			// col may be pushed past the loop end below, so the marked column is kept for the undo
			int markedCol = col;
			int idx = markAndAdvance(token, col, state, counts);
			// Past cell 137 the remaining depth is capped at 2.
			if (idx > 137) {
				if (depthLimit > 2) {
					depthLimit = 2;
				}
			}
			
			try {
				// If scoreMove throws, lastResult keeps the value from the previous call.
				lastResult = scoreMove(depth, idx, resList, state, counts);
			} catch (Exception e) {}
			// A result of 1 takes this column and ends the scan; -1 is taken only while nothing
			// better has been found.
			switch (lastResult) {
				case -1:
					try {
						if (bestScore == -1) {
							choice[0] = col;
							bestScore = 0;
							col = 11;
						}
					} catch (Exception e) {}
					break;
					
				case 1:
					try {
						choice[0] = col;
						bestScore = 1;
						col = 11;
					} catch (Exception e) {}
					break;
				
				default:
					if (depthLimit > 0) {
						// The other token is searched next; its result of -1 counts as a win here,
						// and its 1 is accepted only while nothing better is known.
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
		        // state and counts are shared by all levels, so every mark is undone here before
		        // the next column is tried.
		        if (state[idx] != 99) 
		        	state[idx] = 0;
		        
				counts[markedCol] -= 14;
				
			} catch (Exception e) {}
		}
		
		return bestScore;
	}
	
	private static short[] fillValues(short[] buffer) {
		for (int k = 0; k < buffer.length; ++k) {
			// Each slot holds its index plus 42 before four are replaced, so the buffer needs at
			// least 11 entries.
			buffer[k] = (short) (k + 42);
		}
		buffer[3] = 73;
		buffer[4] = 60;
		buffer[9] = 65;
		buffer[10] = 80;
		return buffer;
	}
  	
}

/*
 * Plays whole games through Phone and checks the board, the winner, the counters and the pair
 * table by reading HG's fields. The helpers read the 8 by 8 board through phone.cell, get past
 * taunts and result screens with the select key, and hurry falling pieces. winningCell finds where
 * a side would complete four, so the computer's answers can be checked against the board it saw
 * before moving. Every test boots a MIDlet on empty record stores. The pair-table test then
 * restarts on the stores the game left, to see what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A game: moves by keys and touch, falling pieces, the computer's answers, lines, taunts, draws,
 * results and the pair table.
 */
public class GameTest {
	/**
	 * Column 8 of a side's row is compared with that side's win count, and column 7 with
	 * computerName to tell the computer's side.
	 */
	static int[][] counters(Phone phone) throws Exception {
		return (int[][]) phone.get("counters");
	}

	static int pieces(Phone phone, int code) throws Exception {
		// Counts the cells holding the code over all 64 cells: 1 for the first side, 2 for the
		// second.
		int n = 0;
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				n += phone.cell(r, c) == code ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * True when the cell holds a piece that rests on the bottom, a cut corner or another piece.
	 */
	static boolean rests(Phone phone, int row, int col) throws Exception {
		// Row 7 is the bottom row. A cut corner below has a negative code, which is non-zero, so
		// it counts as support like a piece.
		return row == 7 || phone.cell(row + 1, col) != 0;
	}

	/**
	 * Presses select until the game shows its line (23), its result (15) or the results (21).
	 */
	static void waitForState(Phone phone, int state) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (phone.state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("canvas state " + phone.state() + ", waited for " + state);
			}
			int s = phone.state();
			// && binds tighter than ||, so select is pressed on any taunt (25) and on any line,
			// result or results screen other than the awaited one. Every other state only hurries
			// a falling piece or sleeps 20 ms.
			if (s == 25 || s == 23 && state != 23 || s == 15 && state != 15 || s == 21 && state != 21) {
				phone.key(Phone.SELECT);
			} else {
				phone.hurry();
			}
		}
	}

	static void play(Phone phone, int[] columns) throws Exception {
		// Each drop first waits for a player's turn, so the sides alternate and the side that
		// moves first plays the even indexes.
		for (int i = 0; i < columns.length; i++) {
			phone.drop(columns[i]);
		}
	}

	@Test
	public void aDroppedPieceFallsToTheLowestCellAndTheComputerAnswers() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.classicAgainstComputer(0);
		phone.drop(3);
		phone.waitForTurn();
		assertEquals(1, phone.cell(7, 3));
		// waitForTurn returns only after the computer's piece has landed, so exactly one piece of
		// code 2 is on the board.
		assertEquals(1, pieces(phone, 2));
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				if (phone.cell(r, c) == 2) {
					assertTrue("the computer's piece rests", rests(phone, r, c));
				}
			}
		}
		phone.drop(3);
		phone.waitForTurn();
		// If the computer answered in column 3, the player's second piece lands on row 5 instead
		// of row 6; the expression passes in either case.
		assertEquals("on top of the first", 1, phone.cell(6, 3) == 1 ? 1 : phone.cell(5, 3));
		assertEquals(2, pieces(phone, 2));
	}

	@Test
	public void thePieceIsMovedAndDroppedByTouch() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		assertEquals(4, phone.column());
		// the right arrow, then the space above column 6, then the board
		Object before = phone.get("nextPos");
		// Each tap on the arrow moves the piece one column. waitForMove compares nextPos with its
		// value before the tap, so the assertion cannot run before the move starts.
		phone.tap(200, 50);
		phone.waitForMove(before);
		assertEquals(5, phone.column());
		before = phone.get("nextPos");
		phone.tap(170, 20);
		phone.waitForMove(before);
		assertEquals(6, phone.column());
		phone.tap(120, 150);
		phone.waitForTurn();
		assertEquals(1, phone.cell(6, 6));
	}

	@Test
	public void fourInARowAColumnOrADiagonalWins() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		// In every game the first side's moves, at the even indexes, complete a line on their last
		// drop. Game 0 makes a bottom row in columns 2 to 5, game 1 a column, games 2 and 3 the
		// two diagonals, and game 4 a column at the right edge. Game 2, for example, puts the
		// first side at (7,5), (6,4), (5,3) and (4,2).
		int[][] games = {
			{2, 2, 3, 3, 4, 4, 5},
			{3, 4, 3, 4, 3, 4, 3},
			{5, 4, 4, 3, 3, 2, 3, 2, 2, 5, 2},
			{2, 3, 3, 4, 4, 5, 4, 5, 5, 2, 5},
			{7, 6, 7, 6, 7, 6, 7}
		};
		int[] wins = {0, 0};
		for (int g = 0; g < games.length; g++) {
			int first = phone.intField("currentSide");
			play(phone, games[g]);
			waitForState(phone, 23);
			assertEquals("game " + g + " is won by the side that moved first", first, phone.intField("winner"));
			// One line is expected to leave two entries in foundLines.
			assertEquals("game " + g + ": its line is reported once", 2, ((Vector) phone.get("foundLines")).size());
			wins[first]++;
			waitForState(phone, 21);
			// Column 8 keeps each side's running total of wins across the games on one phone.
			assertEquals(wins[0], counters(phone)[0][8]);
			assertEquals(wins[1], counters(phone)[1][8]);
			phone.key(Phone.SELECT);
			phone.waitForTurn();
			// The side that moves first changes every game, so the games are won by both sides in
			// turn.
			assertEquals("the loser starts the next game", 1 - first, phone.intField("currentSide"));
		}
	}

	@Test
	public void anOpenThreeShowsATaunt() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		// The first side has three pieces stacked in column 3 with room above them.
		play(phone, new int[] {3, 4, 3, 4, 3});
		while (phone.state() == 11) {
			phone.hurry();
		}
		phone.waitForState(25);
		// Entry [0][0] is taken as the first string id of a run of twelve taunts; the shown status
		// must equal one of them.
		int first = ((int[][]) phone.get("themeTexts"))[0][0];
		String text = (String) phone.get("statusText");
		boolean taunt = false;
		for (int i = 0; i < 12; i++) {
			taunt |= text.equals(StartTest.string(phone, first + i));
		}
		assertTrue(text, taunt);
	}

	@Test
	public void aFullBoardWithoutALineIsADraw() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		play(phone, new int[] {1, 0, 0, 0, 2, 0, 5, 1, 5, 1, 1, 2, 1, 1, 2, 3, 2, 3, 2, 2, 3, 2, 2, 3, 6, 3, 3, 4, 3, 4,
			4, 3, 4, 5, 4, 6, 6, 4, 6, 6, 6, 7, 7, 4, 7, 5, 7, 5, 5, 4, 5, 5});
		// The drops fill the board with no line, so the game ends on the result state. Winner 2
		// marks a draw, and the status must be one of eight string ids counted up from 65540.
		waitForState(phone, 15);
		assertEquals(2, phone.intField("winner"));
		String text = (String) phone.get("statusText");
		boolean draw = false;
		for (int i = 0; i < 8; i++) {
			draw |= text.equals(StartTest.string(phone, 65540 + i));
		}
		assertTrue(text, draw);
	}

	@Test
	public void theResultsLeadToAnotherGameOrTheMenuAndThePairTableKeepsTheWins() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		play(phone, new int[] {3, 4, 3, 4, 3, 4, 3});
		waitForState(phone, 21);
		phone.key(Phone.SELECT);
		phone.waitForTurn();
		assertEquals("a new game", 0, pieces(phone, 1) + pieces(phone, 2));
		// The loser of the first game starts this one, so the same drops now win it for the other
		// side, and each side has one win.
		play(phone, new int[] {3, 4, 3, 4, 3, 4, 3});
		waitForState(phone, 21);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("main menu", "currentScreen", 0);
		// The restart keeps the record stores, so the pair table shows what the game saved. The
		// row is expected to hold 0 and 1 for the first player, then the opponent's name and 1.
		phone = Phone.restartToMainMenu();
		phone.choose(2);
		phone.waitFor("pair table", "currentScreen", 9);
		int[][] pairs = (int[][]) phone.get("pairs");
		assertEquals(0, pairs[0][0]);
		assertEquals(1, pairs[0][1]);
		assertEquals(PlayersTest.name(1, 1, 1), pairs[0][2]);
		assertEquals(1, pairs[0][3]);
	}

	/**
	 * The cell a piece of this code would win on: {row, column}, or null.
	 */
	static int[] winningCell(int[][] board, int code) {
		// Columns are tried from left to right. For each one the lowest cell with code 0 is found;
		// pieces and cut corners are both non-zero and are stepped over. A column with no empty
		// cell is skipped.
		for (int c = 0; c < 8; c++) {
			int r = 7;
			while (r >= 0 && board[r][c] != 0) {
				r--;
			}
			if (r < 0) {
				continue;
			}
			board[r][c] = code;
			boolean line = false;
			int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {-1, 1}};
			for (int d = 0; d < 4; d++) {
				// n starts at 1 for the placed piece and adds up to three matching cells on each
				// side along the direction. Example: two same pieces to the right and one to the
				// left give n = 4, which is a line.
				int n = 1;
				for (int k = 1; k < 4 && inside(r + directions[d][0] * k, c + directions[d][1] * k) && board[r + directions[d][0] * k][c + directions[d][1] * k] == code; k++) {
					n++;
				}
				for (int k = 1; k < 4 && inside(r - directions[d][0] * k, c - directions[d][1] * k) && board[r - directions[d][0] * k][c - directions[d][1] * k] == code; k++) {
					n++;
				}
				line |= n >= 4;
			}
			board[r][c] = 0;
			if (line) {
				return new int[] {r, c};
			}
		}
		return null;
	}

	static boolean inside(int r, int c) {
		return r >= 0 && r < 8 && c >= 0 && c < 8;
	}

	static int[][] board(Phone phone) throws Exception {
		int[][] b = new int[8][8];
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				b[r][c] = phone.cell(r, c);
			}
		}
		return b;
	}

	/**
	 * After the player's drop: the board once the player's piece has settled and the computer
	 * thinks, or null when the game ended on that piece.
	 */
	static int[][] beforeTheComputer(Phone phone) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int s = phone.state();
			// In state 26 or 20 the computer is working out its move, so the board holds the
			// player's piece but not the computer's answer.
			if (s == 26 || s == 20) {
				return board(phone);
			}
			if (s == 23 || s == 15) {
				return null;
			}
			// On a taunt the player's piece has already settled. The board is read first, then
			// select dismisses the taunt so the computer goes on.
			if (s == 25) {
				int[][] b = board(phone);
				phone.key(Phone.SELECT);
				return b;
			}
			phone.hurry();
		}
		throw new AssertionError("the computer did not start; canvas state " + phone.state());
	}

	/**
	 * Waits for the computer's piece; false when the game ended.
	 */
	static boolean computerMoved(Phone phone) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int s = phone.state();
			if (s == 23 || s == 15) {
				return false;
			}
			// The turn back at state 10 with a human side to move means the computer's piece has
			// landed.
			if (s == 10 && !phone.computersTurn()) {
				return true;
			}
			if (s == 25) {
				phone.key(Phone.SELECT);
			} else {
				phone.hurry();
			}
		}
		throw new AssertionError("the computer did not move; canvas state " + phone.state());
	}

	/**
	 * The player drops into the leftmost column with room until the computer wins; every winning
	 * cell the computer had is taken, every threat of the player blocked. Returns whether a threat
	 * came up.
	 */
	static boolean loseToTheComputer(Phone phone) throws Exception {
		boolean blocked = false;
		for (int move = 0; move < 26; move++) {
			phone.waitForTurn();
			int col = 0;
			// A column is used once row 0 or row 1 of it is empty. Columns 1 to 6 are also used
			// while row 2 is empty; the edge columns 0 and 7 are not.
			while (phone.cell(0, col) != 0 && phone.cell(1, col) != 0 && (phone.cell(2, col) != 0 || col == 0 || col == 7)) {
				col++;
			}
			phone.drop(col);
			int[][] before = beforeTheComputer(phone);
			assertTrue("the player did not win", before != null);
			// The winning cell and the threat are computed on the board the computer saw before
			// its move, not on the board after it.
			int[] win = winningCell(before, 2);
			int[] threat = winningCell(before, 1);
			boolean more = computerMoved(phone);
			// When the computer had a winning cell, it must play there and the game must end.
			// Otherwise the game goes on, and any threat of the player must be filled by the
			// computer.
			if (win != null) {
				assertEquals("the computer wins on its cell", 2, phone.cell(win[0], win[1]));
				assertTrue(!more);
				break;
			}
			assertTrue("no line without a winning cell", more);
			if (threat != null) {
				assertEquals("the threat is blocked", 2, phone.cell(threat[0], threat[1]));
				blocked = true;
			}
		}
		assertEquals("the computer won", 1, phone.intField("winner"));
		return blocked;
	}

	@Test
	public void atItsHighestLevelTheComputerTakesItsWinningCellBlocksThePlayersAndWins() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.classicAgainstComputer(3);
		assertTrue("a threat of the player came up and was blocked", loseToTheComputer(phone));
	}

	@Test
	public void aWinAgainstTheComputersHighestLevelRaisesItAndItsOwnWinLowersIt() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.classicAgainstComputer(3);
		// Level choice 3 (expert) is expected to give computerLevel 4: one more than the row
		// chosen, as in ModesTest.
		assertEquals(4, phone.intField("computerLevel"));
		phone.drop(1);
		phone.waitForTurn();
		int opening = -1;
		// The computer's answer to column 1 is expected on the bottom row of columns 2 to 5. Its
		// column picks the row of answers, answers[opening - 2].
		for (int c = 2; c <= 5; c++) {
			opening = phone.cell(7, c) == 2 ? c : opening;
		}
		// found by playing the computer's own search against every answer of the player
		int[][] answers = {
			{2, 3, 1, 1, 2, 4},
			{3, 6, 3, 4, 4, 5, 5},
			{2, 4, 4, 2, 2, 1, 3},
			{2, 2, 5, 3, 3, 6, 4, 4}
		};
		play(phone, answers[opening - 2]);
		waitForState(phone, 23);
		assertEquals("the player won", 0, phone.intField("winner"));
		// A win against the computer raises computerLevel from 4 to 5. The win of the computer
		// that follows lowers it back to 4.
		assertEquals("the computer plays one level better", 5, phone.intField("computerLevel"));
		waitForState(phone, 21);
		// Select on the results starts the next game, which the computer, as the loser, starts.
		phone.key(Phone.SELECT);
		loseToTheComputer(phone);
		assertEquals("and after its own win one level worse again", 4, phone.intField("computerLevel"));
	}
}

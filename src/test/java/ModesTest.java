/*
 * Checks the game modes through Phone. It covers two players taking turns on one phone, the
 * rotating mode that turns the board after four moves, the random mode with its chosen count and
 * direction, and the computer's board and choices after a turn. playAndTurn drops pieces and then
 * follows the canvas states until the turn of the board (state 13) is over. checkTheComputersBoard
 * compares the shown board with the computer's flat boardCells array and its columnTops. Two tests
 * call HG's playMove and computeMove directly on a position they build themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two players on one phone, the rotating and random modes, the computer after a turn and its
 * level.
 */
public class ModesTest {
	static int[][] counters(Phone phone) throws Exception {
		return (int[][]) phone.get("counters");
	}

	/**
	 * Drops the columns in turn, then follows the game through the turn of the board that the
	 * last move starts; returns the canvas states seen.
	 */
	static String playAndTurn(Phone phone, int[] columns) throws Exception {
		GameTest.play(phone, columns);
		// seen collects the canvas states as ",s" entries and adds a state only when it differs
		// from the last one, for example ",11,18,12,13,10".
		StringBuffer seen = new StringBuffer();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int s = phone.state();
			if (seen.length() == 0 || !seen.toString().endsWith("," + s)) {
				seen.append(',').append(s);
			}
			// The method returns only once the turn (13) has been seen and play is back at state
			// 10, or at a line (23) or a result (15).
			if (seen.indexOf(",13") >= 0 && (s == 10 || s == 23 || s == 15)) {
				return seen.toString();
			}
			if (s == 25) {
				phone.key(Phone.SELECT);
			} else {
				phone.hurry();
			}
		}
		throw new AssertionError("no turn of the board; states " + seen);
	}

	@Test
	public void twoPlayersTakeTurnsEachWithItsOwnPieces() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		assertEquals(0, phone.intField("currentSide"));
		phone.drop(3);
		phone.waitForTurn();
		assertEquals(1, phone.intField("currentSide"));
		phone.drop(3);
		phone.waitForTurn();
		assertEquals(1, phone.cell(7, 3));
		assertEquals(2, phone.cell(6, 3));
		// Column 3 of a side's counters row holds its theme, which must differ between the two
		// sides.
		assertTrue("each side its own theme", counters(phone)[0][3] != counters(phone)[1][3]);
	}

	@Test
	public void inTheRotatingModeTheBoardTurnsAfterFourMovesAndThePiecesFall() throws Exception {
		Phone phone = Phone.twoPlayers(2);
		// currentSide is 0 or 1, while the board codes are 1 and 2, so one is added.
		int first = phone.intField("currentSide") + 1;
		int second = 3 - first;
		String states = playAndTurn(phone, new int[] {3, 3, 3, 3});
		// The ',18' state must come before ',12' during the turn.
		assertTrue(states, states.indexOf(",18") >= 0 && states.indexOf(",12") > states.indexOf(",18"));
		// the column 3 stack turned into row 3 and fell down its new columns
		assertEquals(first, phone.cell(5, 0));
		assertEquals(second, phone.cell(6, 1));
		assertEquals(first, phone.cell(7, 2));
		assertEquals(second, phone.cell(7, 3));
		assertEquals(0, phone.cell(6, 3));
	}

	@Test
	public void aLineMadeByATurnWinsAndLinesOfBothSidesDraw() throws Exception {
		Phone phone = Phone.twoPlayers(2);
		int first = phone.intField("currentSide");
		// The first round of four drops and the turn after it set up the position. The second
		// round's turn makes a line for the side that moved first.
		playAndTurn(phone, new int[] {4, 4, 7, 6});
		playAndTurn(phone, new int[] {0, 3, 2, 6});
		GameTest.waitForState(phone, 23);
		assertEquals("the side whose line the turn made", first, phone.intField("winner"));
		GameTest.waitForState(phone, 21);
		phone.key(Phone.SELECT);
		phone.waitForTurn();
		// In the next game both rounds together leave a line for each side after the turn, and
		// winner 2 marks the draw.
		playAndTurn(phone, new int[] {2, 2, 6, 1});
		playAndTurn(phone, new int[] {0, 1, 0, 0});
		GameTest.waitForState(phone, 15);
		assertEquals("a draw", 2, phone.intField("winner"));
	}

	@Test
	public void inTheRandomModeTheBoardTurnsEitherWayAfterTwoToEightMoves() throws Exception {
		Phone phone = Phone.twoPlayers(3);
		int moves = phone.intField("movesPerTurn");
		int way = phone.intField("rotation");
		// The random mode picks an even count of moves from 2 to 8 and a direction of 0 or 1.
		assertTrue("moves " + moves, moves == 2 || moves == 4 || moves == 6 || moves == 8);
		assertTrue("way " + way, way == 0 || way == 1);
		int[] columns = new int[moves];
		for (int i = 0; i < moves; i++) {
			// The drops cycle through columns 2 to 5, so no column fills within eight moves.
			columns[i] = 2 + i % 4;
		}
		// An empty array drops nothing.
		GameTest.play(phone, new int[] {});
		// Every drop but the last waits for the next turn. The last one goes through playAndTurn,
		// which follows the turn that this move starts.
		for (int i = 0; i < moves - 1; i++) {
			phone.drop(columns[i]);
			phone.waitForTurn();
		}
		String states = playAndTurn(phone, new int[] {columns[moves - 1]});
		assertTrue(states, states.indexOf(",12") >= 0);
	}

	/**
	 * From the main menu: a first player against the computer in the rotating mode; ends when the
	 * menus have closed.
	 */
	static Phone rotatingAgainstTheComputer() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.chooseOpponent(2);
		phone.waitFor("game mode", "currentScreen", 19);
		// Row 3 on the game-mode screen is the rotating mode. No level screen follows it, as the
		// test below shows a fixed computerLevel of 3.
		phone.choose(3);
		long start = System.currentTimeMillis();
		// Polls up to 15 s for the menus to close.
		while (phone.boolField("menuShown") && System.currentTimeMillis() < start + 15000) {
			Thread.sleep(20);
		}
		return phone;
	}

	@Test
	public void afterATurnTheComputersBoardIsTheTurnedOneAndItsNextMoveIsLegal() throws Exception {
		Phone phone = rotatingAgainstTheComputer();
		assertEquals("the rotating modes search three moves deep", 3, phone.intField("computerLevel"));
		boolean turned = false;
		int drops = 0;
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			int s = phone.state();
			turned |= s == 12 || s == 13;
			if (s == 10 && turned) {
				break;
			}
			if (s == 10 && !phone.computersTurn()) {
				// The player drops into columns 2 and 5 in turn until a turn of the board has been
				// seen (12 or 13) and play is back at state 10.
				phone.drop(drops++ % 2 == 0 ? 2 : 5);
			} else if (s == 25) {
				phone.key(Phone.SELECT);
			} else {
				phone.hurry();
			}
		}
		assertTrue("the board turned", turned);
		checkTheComputersBoard(phone);
		// If the player is to move, one more drop makes the computer search on the turned board.
		// Its next piece must keep the two boards equal and rest on something.
		if (!phone.computersTurn()) {
			phone.drop(3);
			assertTrue(GameTest.beforeTheComputer(phone) != null);
		}
		assertTrue(GameTest.computerMoved(phone));
		checkTheComputersBoard(phone);
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				if (phone.cell(r, c) > 0) {
					assertTrue("the piece at " + r + "," + c + " rests", GameTest.rests(phone, r, c));
				}
			}
		}
	}

	static void checkTheComputersBoard(Phone phone) throws Exception {
		// boardCells holds the rows 14 entries apart: cell (r, c) sits at (7 - r) * 14 + 45 + c.
		// Row 7, column 0 is at 45, and row 0, column 7 is at 150.
		short[] cells = (short[]) phone.get("boardCells");
		short[] next = (short[]) phone.get("columnTops");
		for (int c = 0; c < 8; c++) {
			int free = -1;
			for (int r = 0; r < 8; r++) {
				int code = phone.cell(r, c);
				// Only cells with code 0 or more are compared; the cut corners, with negative
				// codes, are skipped.
				if (code >= 0) {
					assertEquals("cell " + r + "," + c, code, cells[(7 - r) * 14 + 45 + c]);
				}
				if (code == 0) {
					// r grows downward, so free ends on the lowest empty row, the cell the next
					// piece lands in. Example: column 2 with only row 7 filled gives free 6 and
					// expected index (7 - 6) * 14 + 45 + 2 = 61. Each column's entry in columnTops
					// sits at c + 3.
					free = r;
				}
			}
			if (free >= 0) {
				assertEquals("next free cell of column " + c, (7 - free) * 14 + 45 + c, next[c + 3]);
			}
		}
	}

	@Test
	public void whenItsMoveAndTheTurnWouldGiveThePlayerALineTheComputerPlaysThatLinesColumn() throws Exception {
		Phone phone = rotatingAgainstTheComputer();
		phone.waitForTurn();
		// this position on the computer's board: the player's pieces in columns 1, 5, 1 and 5, the
		// computer's in 5, 6 and 5
		short[] cells = (short[]) phone.get("boardCells");
		short[] next = (short[]) phone.get("columnTops");
		// Only the pieces (codes 1 and 2) are cleared, so every other value in boardCells stays.
		// resetColumnTops then recomputes next from the emptied cells.
		for (int i = 0; i < cells.length; i++) {
			cells[i] = cells[i] == 1 || cells[i] == 2 ? 0 : cells[i];
		}
		phone.call("resetColumnTops", new Class[] {short[].class}, new Object[] {next});
		int[] columns = {1, 5, 5, 6, 1, 5, 5};
		Object cell = null;
		for (int i = 0; i < columns.length; i++) {
			// i % 2 + 1 alternates sides 1 and 2. Side 1 gets columns 1, 5, 1 and 5, and side 2
			// gets 5, 6 and 5.
			cell = phone.call("playMove", new Class[] {short.class, int.class, short[].class, short[].class},
				new Object[] {Short.valueOf((short) (i % 2 + 1)), Integer.valueOf(columns[i]), cells, next});
		}
		// placedCell is set to the cell playMove returned for the last move.
		phone.set("placedCell", cell);
		// the computer sets its searched move aside for column 1, on the row of the player's last
		// piece; after that move and the turn the player would have a line by column 0
		int x = ((Number) phone.call("computeMove", new Class[0], new Object[0])).intValue();
		assertEquals(0, ((int[]) phone.get("moveBuffer"))[0]);
		// computeMove returns an x coordinate; subtracting boardX and dividing by cellSize turns
		// it into a column.
		assertEquals("the computer plays that column", 0, (x - phone.intField("boardX")) / phone.intField("cellSize"));
	}

	@Test
	public void theLevelChosenOnScreen16SetsHowDeepTheComputerSearches() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.classicAgainstComputer(0);
		// Level row 0 is expected to give computerLevel 1, and row 2 to give 3: one more than the
		// row chosen.
		assertEquals(1, phone.intField("computerLevel"));
		phone.leaveGame();
		phone.choosePlayer(2);
		phone.classicAgainstComputer(2);
		assertEquals(3, phone.intField("computerLevel"));
	}
}

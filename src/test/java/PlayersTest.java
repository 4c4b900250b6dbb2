/*
 * Drives the game through the Phone harness to check the player and opponent lists: a first
 * player's name and theme, the computer listed as opponent, names entered by keys or taps,
 * deleting after confirmation, the screens shown when the lists are full, and keeping players and
 * their pairs across a restart. Each test starts from Phone.toMainMenu, steps screens with choose,
 * key and tap, waits for currentScreen to reach the expected screen and reads the game's fields
 * through get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Players and opponents: names, themes, the computer, deleting, full lists and the record store.
 */
public class PlayersTest {
	/**
	 * Packs three name values the way the players table holds names: first in the low byte, second
	 * shifted by 8, third by 16, so name(2, 0, 19) is 2 + (19 << 16) = 1245186; the parts are
	 * added without masking.
	 */
	static int name(int first, int second, int third) {
		return first + (second << 8) + (third << 16);
	}

	static int[][] grid(Phone phone, String name) throws Exception {
		return (int[][]) phone.get(name);
	}

	/**
	 * Scans column 0 of every row of the players table and stops at the first row holding this
	 * packed name.
	 */
	static boolean listed(Phone phone, int name) throws Exception {
		int[][] players = grid(phone, "players");
		for (int i = 0; i < players.length; i++) {
			if (players[i][0] == name) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aFirstPlayTakesANameAThemeAndTheComputerAsOpponent() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(2, 0, 19);
		assertTrue(listed(phone, name(2, 0, 19)));
		// Row 0, column 7 of the counters table holds the new player's packed name.
		assertEquals(name(2, 0, 19), ((int[][]) phone.get("counters"))[0][7]);
		phone.choose(2);
		phone.waitFor("opponent list", "currentScreen", 23);
		// Screen items come in groups of four ints, as StartTest walks them; index 8 is the id
		// slot of the third group, which must be the computer's name.
		int[] rows = (int[]) grid(phone, "screenItems")[23];
		assertEquals("the computer comes first", ((Integer) phone.get("computerName")).intValue(), rows[8]);
		phone.choose(2);
		phone.waitFor("opponent theme", "currentScreen", 31);
		// LEFT then SELECT picks the theme the first player already has, so the screen stays at
		// 31; RIGHT moves to a theme SELECT accepts.
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		assertEquals("the first player's theme cannot be taken", 31, phone.intField("currentScreen"));
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.waitFor("game mode", "currentScreen", 19);
		assertEquals(1, ((int[][]) phone.get("counters"))[1][2]);
	}

	@Test
	public void aNameIsChosenWithTheTouchArrows() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.choose(1);
		phone.waitFor("name entry", "currentScreen", 24);
		// These taps on the touch arrows, then the tap at (10, 310) that leaves the entry screen,
		// give the packed name name(2, 25, 0) = 2 + (25 << 8) = 6402.
		phone.tap(103, 196);
		phone.tap(103, 196);
		phone.tap(224, 160);
		phone.tap(137, 196);
		phone.tap(10, 310);
		phone.waitFor("theme choice", "currentScreen", 30);
		phone.key(Phone.SELECT);
		phone.waitFor("opponent menu", "currentScreen", 21);
		assertTrue(listed(phone, name(2, 25, 0)));
	}

	@Test
	public void aNameAlreadyInTheListLeadsToScreen10() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(1, 1, 1);
		phone.choose(3);
		phone.waitFor("opponent's name", "currentScreen", 25);
		phone.enterName(1, 1, 1);
		phone.waitFor("name taken", "currentScreen", 10);
	}

	@Test
	public void anOpponentIsDeletedAfterConfirmationButNotTheComputer() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.choose(2);
		phone.waitFor("opponent list", "currentScreen", 23);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("opponent menu", "currentScreen", 21);
		phone.againstNewOpponentName(1, 1, 1);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("opponent menu", "currentScreen", 21);
		phone.choose(2);
		phone.waitFor("opponent list", "currentScreen", 23);
		// With the cursor on the computer's row the delete key does nothing; DOWN moves to the
		// added opponent first.
		phone.key(Phone.SOFT_LEFT);
		assertEquals("the computer stays", 23, phone.intField("currentScreen"));
		phone.key(Phone.DOWN);
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor("confirmation", "currentScreen", 29);
		phone.choose(2);
		phone.waitFor("a new opponent's name", "currentScreen", 25);
		assertTrue("the player stays", listed(phone, name(0, 0, 0)));
		assertTrue("the opponent is gone", !listed(phone, name(1, 1, 1)));
	}

	@Test
	public void fullListsLeadToScreens26And27() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		// After three added opponents, row 3 of the opponent menu opens screen 27 instead of the
		// name entry screen 25.
		for (int i = 1; i <= 3; i++) {
			phone.againstNewOpponentName(i, i, i);
			phone.key(Phone.SOFT_RIGHT);
			phone.waitFor("opponent menu", "currentScreen", 21);
		}
		phone.choose(3);
		phone.waitFor("opponent list full", "currentScreen", 27);
		phone.choose(3);
		phone.waitFor("opponent list", "currentScreen", 23);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("opponent menu", "currentScreen", 21);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("player menu", "currentScreen", 20);
		// The player menu's row 3 likewise opens screen 26 once the player list is full.
		phone.choose(3);
		phone.waitFor("player list full", "currentScreen", 26);
	}

	@Test
	public void playersSurviveARestart() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(3, 4, 5);
		phone.againstNewOpponentName(6, 7, 8);
		// The restarted phone must read both names back from the record store; the opponent (6, 7,
		// 8) shows in the player list as well.
		phone = Phone.restartToMainMenu();
		phone.choose(1);
		phone.waitFor("player menu", "currentScreen", 20);
		phone.choose(2);
		phone.waitFor("player list", "currentScreen", 22);
		assertTrue(listed(phone, name(3, 4, 5)));
		assertTrue(listed(phone, name(6, 7, 8)));
	}

	@Test
	public void deletingAnOpponentKeepsTheChosenPlayersOtherPairs() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.againstNewOpponentName(1, 1, 1);
		phone.classic();
		phone.leaveGame();
		// The asserts below show that the player chosen here is (1, 1, 1), so the opponent deleted
		// later is (0, 0, 0).
		phone.choosePlayer(3);
		phone.chooseOpponent(2);
		phone.classic();
		phone.leaveGame();
		phone.choosePlayer(3);
		phone.choose(2);
		phone.waitFor("opponent list", "currentScreen", 23);
		phone.key(Phone.DOWN);
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor("confirmation", "currentScreen", 29);
		phone.choose(2);
		phone.waitFor("a new opponent's name", "currentScreen", 25);
		// Column 0 of a pair row holds the chosen player and column 2 the opponent; -1 in column 0
		// marks a row with no pair.
		int[][] pairs = grid(phone, "pairs");
		int computer = ((Integer) phone.get("computerName")).intValue();
		assertEquals("the player's pair with the computer stays", name(1, 1, 1), pairs[0][0]);
		assertEquals(computer, pairs[0][2]);
		assertEquals("the deleted opponent's pair is gone", -1, pairs[1][0]);
		assertTrue(!listed(phone, name(0, 0, 0)));
	}
}

/*
 * Checks pause, the in-game menu, the pair table, help, about, the overlay page and exit, by
 * driving keys and taps through Phone and reading fields of HG and GameCanvas. The screens are
 * told apart by currentScreen: 0 is the main menu, 7 the in-game menu, 9 the pair table, 18 the
 * empty pair table and 28 the full one. Canvas state 28 is the overlay page, and state 3 follows
 * the exit choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause, the in-game menu, the pair table, help and about, the overlay page and exit.
 */
public class MenuTest {
	static boolean paused(Phone phone) throws Exception {
		// paused is a field of GameCanvas, not of HG.
		return ((Boolean) phone.get("GameCanvas", "paused")).booleanValue();
	}

	@Test
	public void thePauseKeyOrHidingThePhonePausesAndAKeyOrATapResumes() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		phone.key('0');
		assertTrue(paused(phone));
		// While paused, a RIGHT press is expected to leave the piece in its starting column 4.
		phone.key(Phone.RIGHT);
		assertEquals("paused, the piece stays", 4, phone.column());
		phone.key('0');
		assertFalse(paused(phone));
		// pauseApp is called as the phone would call it when the MIDlet is hidden. A tap anywhere
		// on the board resumes play in state 10.
		phone.pauseApp();
		assertTrue(paused(phone));
		phone.tap(120, 160);
		assertFalse(paused(phone));
		assertEquals(10, phone.state());
	}

	@Test
	public void hashPausesOnTheResultsPanelAndResumes() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		// '#' both pauses the game and shows the results panel; a second '#' undoes both.
		phone.key('#');
		assertTrue(paused(phone));
		assertTrue(phone.boolField("scoreShown"));
		phone.key('#');
		assertFalse(paused(phone));
		assertFalse(phone.boolField("scoreShown"));
	}

	@Test
	public void theInGameMenuContinuesOpensSettingsAndHelpAndLeadsToTheMainMenu() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("in-game menu", "currentScreen", 7);
		assertTrue(paused(phone));
		// Row 1 continues the game: the menu closes, the pause ends and play returns to state 10.
		phone.choose(1);
		assertFalse(paused(phone));
		assertFalse(phone.boolField("menuShown"));
		assertEquals(10, phone.state());
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("in-game menu", "currentScreen", 7);
		phone.choose(2);
		phone.waitFor("settings", "currentScreen", 2);
		// From settings and from help, the right soft key returns to the in-game menu and not to
		// the main menu.
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("in-game menu", "currentScreen", 7);
		phone.choose(3);
		phone.waitFor("help", "currentScreen", 3);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("in-game menu", "currentScreen", 7);
		phone.choose(4);
		phone.waitFor("main menu", "currentScreen", 0);
		assertFalse(paused(phone));
	}

	@Test
	public void thePairTableShowsThePairsIsEmptyAfterClearingAndStaysSo() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		phone.leaveGame();
		phone.choose(2);
		phone.waitFor("pair table", "currentScreen", 9);
		// Leaving the game saved the pair, so the first row holds a pair. After clearing, -1 in
		// column 0 marks the row as empty.
		assertEquals(0, ((int[][]) phone.get("pairs"))[0][0]);
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor("cleared table", "currentScreen", 37);
		assertEquals(-1, ((int[][]) phone.get("pairs"))[0][0]);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("main menu", "currentScreen", 0);
		// The cleared table was written to the record stores, so a restart on those stores opens
		// the empty-table screen 18.
		phone = Phone.restartToMainMenu();
		phone.choose(2);
		phone.waitFor("empty pair table", "currentScreen", 18);
	}

	@Test
	public void aFullPairTableOffersToRemoveTheLowestPairBeforeANewPairPlays() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.chooseOpponent(2);
		phone.classic();
		phone.leaveGame();
		// Together with the pairs above, the first player now has four pairs: the computer and the
		// names (1,1,1), (2,2,2) and (3,3,3). The second player then adds two more, so choosing a
		// seventh opponent opens the full-table screen 28.
		for (int i = 1; i <= 3; i++) {
			phone.choosePlayer(2);
			phone.againstNewOpponentName(i, i, i);
			phone.classic();
			phone.leaveGame();
		}
		// the second player against the computer and against the third
		phone.choosePlayer(3);
		phone.chooseOpponent(2);
		phone.classic();
		phone.leaveGame();
		phone.choosePlayer(3);
		phone.chooseOpponent(4);
		phone.classic();
		phone.leaveGame();
		phone.choosePlayer(3);
		phone.chooseOpponent(5);
		phone.waitFor("full pair table", "currentScreen", 28);
		phone.choose(3);
		phone.waitFor("game mode", "currentScreen", 19);
		phone.classic();
		int[][] pairs = (int[][]) phone.get("pairs");
		int found = 0;
		for (int i = 0; i < pairs.length; i++) {
			// Exactly one row must hold the new pair, with name (1,1,1) as player and (3,3,3) as
			// opponent.
			found += pairs[i][0] == PlayersTest.name(1, 1, 1) && pairs[i][2] == PlayersTest.name(3, 3, 3) ? 1 : 0;
		}
		assertEquals("the new pair has a row", 1, found);
	}

	@Test
	public void helpScrollsByKeysAndDraggingAndAboutShowsTheVersion() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.choose(5);
		phone.waitFor("about", "currentScreen", 1);
		String[][] lines = (String[][]) phone.get("itemLines");
		boolean version = false;
		for (int i = 0; i < lines[0].length; i++) {
			// The about text must list the version string on a line of its own.
			version |= "1.0.0".equals(lines[0][i]);
		}
		assertTrue("the MIDlet-Version of the jar", version);
		phone.key(Phone.SOFT_RIGHT);
		phone.choose(4);
		phone.waitFor("help", "currentScreen", 3);
		int top = phone.intField("cursorY");
		// Dragging upward from y 250 to 150 scrolls the text, which lowers cursorY. Dragging back
		// down by more restores the starting value exactly, so the scroll stops at the top.
		phone.drag(120, 250, 120, 150);
		assertTrue("dragging scrolls", phone.intField("cursorY") < top);
		phone.drag(120, 100, 120, 250);
		assertEquals("and back", top, phone.intField("cursorY"));
		phone.key(Phone.DOWN);
		assertTrue("a key scrolls", phone.intField("cursorY") < top);
	}

	@Test
	public void theOverlayPageAndThePictureGoBackToTheMenu() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.choose(6);
		phone.waitForState(28);
		// The overlay page hides the menu; closing it sets menuShown again.
		assertFalse(phone.boolField("menuShown"));
		phone.key(Phone.SELECT);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(phone.boolField("menuShown"));
		phone.choose(7);
		phone.waitForState(28);
		assertTrue(phone.get("GameCanvas", "overlayScreen") != null);
		// OverlayScreen.handlePointer ignores where the tap lands, so any tap closes the page.
		phone.tap(120, 290);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(phone.boolField("menuShown"));
	}

	@Test
	public void exitSavesAndEndsTheMIDlet() throws Exception {
		Phone phone = Phone.twoPlayers(1);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("in-game menu", "currentScreen", 7);
		phone.choose(5);
		phone.waitForState(3);
		long end = System.currentTimeMillis() + 15000;
		// The loop waits up to 15 s for the emulator to stop counting the game as its current
		// MIDlet.
		while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone = Phone.restart();
		phone.skipToSoundPrompt();
		// After the restart the opponent's name (1,1,1) is still listed, so exit saved the players
		// before the MIDlet ended.
		assertTrue(PlayersTest.listed(phone, PlayersTest.name(1, 1, 1)));
	}
}

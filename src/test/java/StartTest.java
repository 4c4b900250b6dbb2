/*
 * Boots the MIDlet through Phone and checks the way to the main menu: the first splash, a tap on
 * it, and the sound prompt's text and answer. It then opens menu screens from the main menu and
 * goes back, and reads every text id from the screen tables and from fixed lists through getString
 * to be sure none is empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts (splash pictures, loading, the sound prompt) and every menu screen opens by
 * its route with readable text.
 */
public class StartTest {
	@Test
	public void bootShowsTheFirstSplash() throws Exception {
		Phone phone = Phone.boot();
		phone.waitForState(1);
		// At state 1 the menu has not been shown yet.
		assertEquals(Boolean.FALSE, phone.get("menuShown"));
	}

	@Test
	public void aTapOnTheSplashLeavesTheGameListeningToKeysAndTaps() throws Exception {
		Phone phone = Phone.boot();
		phone.waitForState(1);
		// The tap must not stop later key input: the prompt is still reached and answered by keys.
		phone.tap(120, 160);
		phone.skipToSoundPrompt();
		phone.choose(3);
		phone.waitFor("main menu", "currentScreen", 0);
	}

	@Test
	public void loadingEndsOnTheSoundPromptAndItsAnswerOpensTheMainMenu() throws Exception {
		Phone phone = Phone.boot();
		phone.skipToSoundPrompt();
		assertEquals("Turn sound on?", string(phone, 18));
		phone.choose(3);
		phone.waitFor("main menu", "currentScreen", 0);
	}

	@Test
	public void menuScreensOpenByTheirRoutes() throws Exception {
		Phone phone = Phone.toMainMenu();
		int[][] routes = {
			// main menu row, the screen it opens
			{3, 2}, {4, 3}, {5, 1}, {2, 18}, {1, 24}
		};
		// Each screen must have leftKeyAction of at least 0, and SOFT_RIGHT must return to screen
		// 0.
		for (int i = 0; i < routes.length; i++) {
			phone.choose(routes[i][0]);
			phone.waitFor("screen " + routes[i][1], "currentScreen", routes[i][1]);
			assertTrue("screen " + routes[i][1] + " has a way back", phone.intField("leftKeyAction") >= 0);
			phone.key(Phone.SOFT_RIGHT);
			phone.waitFor("main menu", "currentScreen", 0);
		}
		// help leads on to the touch controls
		phone.choose(4);
		phone.waitFor("help", "currentScreen", 3);
		// Twelve DOWN presses reach the row that SELECT opens as screen 11.
		phone.keys(Phone.DOWN, 12);
		phone.key(Phone.SELECT);
		phone.waitFor("touch controls", "currentScreen", 11);
	}

	@Test
	public void everyTextTheMenusAndTheCodeShowIsInTheBundles() throws Exception {
		Phone phone = Phone.toMainMenu();
		int[][] screens = (int[][]) phone.get("screenItems");
		for (int s = 0; s < screens.length; s++) {
			// Each row is four ints, with the text id at offset 0 and the type at offset 2; a
			// negative id has no text to check.
			for (int row = 0; row < screens[s].length; row += 4) {
				int id = screens[s][row];
				int type = screens[s][row + 2];
				// heading, soft keys, opened screens, actions, checks and text rows show their text
				if (id >= 0 && type != 51 && type != 105 && type != 108 && type != 110 && type != 104) {
					assertNotEquals("screen " + s + " row " + row / 4 + " text " + id, "", string(phone, id));
				}
			}
		}
		// Text ids used outside the screen tables; each must give a non-empty string.
		int[] code = {0, 47, 53, 69, 71, 65640, 65641, 65642, 65644, 65645, 65646, 65647, 65653, 131072, 131073};
		for (int i = 0; i < code.length; i++) {
			assertNotEquals("text " + code[i], "", string(phone, code[i]));
		}
		// themeTexts[0][0] and themeTexts[1][0] are the first ids of 12 taunts and 10 victory
		// lines; the 8 draw lines start at 65540.
		int[][] firsts = (int[][]) phone.get("themeTexts");
		for (int i = 0; i < 12; i++) {
			assertNotEquals("taunt " + i, "", string(phone, firsts[0][0] + i));
		}
		for (int i = 0; i < 10; i++) {
			assertNotEquals("victory line " + i, "", string(phone, firsts[1][0] + i));
		}
		for (int i = 0; i < 8; i++) {
			assertNotEquals("draw line " + i, "", string(phone, 65540 + i));
		}
	}

	/**
	 * Calls the game's getString(int) by reflection.
	 */
	static String string(Phone phone, int id) throws Exception {
		return (String) phone.call("getString", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
	}
}

/*
 * Checks sound through the game's own methods, called by reflection: isFlagSet for the sound
 * settings and getSoundState for each sound row. Tests answer the start prompt or change the
 * settings screen, then read flags and sound states; several restart the phone to check that the
 * choice comes back from storage. One test swaps MicroEmulator's device for a counting proxy to
 * see the vibrate calls a turn of the board makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The sound prompt, the settings screen, music and effects as the settings allow, pause and
 * resume of the music, and vibration.
 */
public class SoundTest {
	/**
	 * Calls the game's isFlagSet(int); the tests find flag 5 after Yes, flag 0 after No and flag 1
	 * for music only.
	 */
	static boolean flag(Phone phone, int flag) throws Exception {
		return ((Boolean) phone.call("isFlagSet", new Class[] {int.class}, new Object[] {Integer.valueOf(flag)})).booleanValue();
	}

	/**
	 * State of the sound row with this id: -1 unloaded, 0 playing, 1 stopped, 3 paused, 4 asked.
	 */
	static int sound(Phone phone, int id) throws Exception {
		return ((Number) phone.call("getSoundState", new Class[] {int.class}, new Object[] {Integer.valueOf(id)})).intValue();
	}

	/**
	 * Menu music counts as on when row 0 or 1 is playing or only asked for, since the player may
	 * not have opened the music yet.
	 */
	static boolean menuMusic(Phone phone) throws Exception {
		int a = sound(phone, 0);
		int b = sound(phone, 1);
		return a == 0 || a == 4 || b == 0 || b == 4;
	}

	@Test
	public void yesTurnsAllSoundOnWithMenuMusicAndSurvivesARestart() throws Exception {
		Phone phone = Phone.boot();
		phone.skipToSoundPrompt();
		phone.choose(2);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(flag(phone, 5));
		assertTrue(menuMusic(phone));
		phone = Phone.restart();
		phone.skipToSoundPrompt();
		// The flag is read before the prompt is answered, so its value can only come from storage.
		assertTrue("the choice was saved", flag(phone, 5));
	}

	@Test
	public void noTurnsSoundOffWithoutMusicAndSurvivesARestart() throws Exception {
		Phone phone = Phone.toMainMenu();
		assertTrue(flag(phone, 0));
		assertFalse(menuMusic(phone));
		phone = Phone.restart();
		phone.skipToSoundPrompt();
		assertTrue("the choice was saved", flag(phone, 0));
	}

	@Test
	public void settingsSaveKeepsTheChoiceAndCancelRestoresIt() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.choose(3);
		phone.waitFor("settings", "currentScreen", 2);
		// Row 2 chooses music only and row 6 changes vibration; SOFT_LEFT saves both.
		phone.choose(2);
		phone.choose(6);
		assertTrue("music only is chosen", flag(phone, 1));
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue("music plays", menuMusic(phone));
		phone.choose(3);
		phone.waitFor("settings", "currentScreen", 2);
		// Rows 3 and 5 are changed and then dropped by SOFT_RIGHT, so flags 1, 2 and 3 must read
		// as saved.
		phone.choose(3);
		phone.choose(5);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue("cancel restored music only", flag(phone, 1));
		assertFalse(flag(phone, 2));
		assertFalse("cancel restored vibration off", flag(phone, 3));
		phone = Phone.restart();
		phone.skipToSoundPrompt();
		assertTrue("the saved choice is back after a restart", flag(phone, 1));
		assertFalse(flag(phone, 3));
	}

	@Test
	public void thePromptAndTheSettingsAreAnsweredByTappingTheirRows() throws Exception {
		Phone phone = Phone.boot();
		phone.skipToSoundPrompt();
		// a first tap chooses a row, a second one on it confirms: "No", then "Settings"
		phone.tap(120, 93);
		phone.tap(120, 93);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(flag(phone, 0));
		phone.tap(120, 93);
		phone.tap(120, 93);
		phone.waitFor("settings", "currentScreen", 2);
		// Two taps on this row choose and confirm music only; the tap at (10, 310) leaves the
		// settings keeping it.
		phone.tap(60, 74);
		phone.tap(60, 74);
		assertTrue("music only", flag(phone, 1));
		phone.tap(10, 310);
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(menuMusic(phone));
	}

	@Test
	public void pausePausesTheMusicAndResumeRestartsIt() throws Exception {
		Phone phone = Phone.boot();
		phone.skipToSoundPrompt();
		phone.choose(2);
		phone.waitFor("main menu", "currentScreen", 0);
		// the asked-for music starts once MicroEmulator's player has opened it
		long end = System.currentTimeMillis() + 15000;
		while (sound(phone, 0) != 0 && sound(phone, 1) != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Takes row 0 if it plays, else row 1.
		int playing = sound(phone, 0) == 0 ? 0 : 1;
		assertEquals(0, sound(phone, playing));
		phone.pauseApp();
		assertEquals("paused", 3, sound(phone, playing));
		// A key after pauseApp brings the menu back; the music may be playing or only asked for
		// again, so either state passes.
		phone.key('0');
		phone.waitFor("main menu", "currentScreen", 0);
		assertTrue(phone.boolField("menuShown"));
		int again = sound(phone, playing);
		assertTrue("music again", again == 0 || again == 4 || menuMusic(phone));
	}

	@Test
	public void effectsAndGameMusicPlayOnlyAsTheSettingsAllow() throws Exception {
		Phone phone = Phone.toMainMenu();
		phone.choose(3);
		phone.waitFor("settings", "currentScreen", 2);
		phone.choose(3);
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor("main menu", "currentScreen", 0);
		phone.firstPlayer(0, 0, 0);
		phone.againstNewOpponent(1, 0, 0, 1);
		// With effects only, sound rows 2 to 5 stay unloaded during a game, yet a move asks for
		// row 7.
		for (int id = 2; id <= 5; id++) {
			assertEquals("no game music with effects only", -1, sound(phone, id));
		}
		phone.key(Phone.RIGHT);
		assertEquals("a move sound was asked for", 4, sound(phone, 7));

		// A fresh toMainMenu answers the prompt with sound off, as the No test shows, so the same
		// move loads nothing.
		phone = Phone.toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.againstNewOpponent(1, 0, 0, 1);
		phone.key(Phone.RIGHT);
		assertEquals("no move sound with sound off", -1, sound(phone, 7));
	}

	@Test
	public void aTurnOfTheBoardVibratesOnlyWhileVibrationIsOn() throws Exception {
		Phone phone = Phone.toMainMenu();
		// Wraps the current Device in a proxy that counts vibrate calls and passes every call on
		// to the real device, then stores it in DeviceFactory's static device field; the finally
		// block puts the real device back so later tests do not see the spy.
		final Device device = DeviceFactory.getDevice();
		final int[] vibrations = {0};
		Device spy = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("vibrate")) {
					vibrations[0]++;
				}
				return method.invoke(device, args);
			}
		});
		Field current = DeviceFactory.class.getDeclaredField("device");
		current.setAccessible(true);
		current.set(null, spy);
		try {
			phone.firstPlayer(0, 0, 0);
			phone.againstNewOpponent(1, 0, 0, 2);
			turnTheBoard(phone);
			assertEquals("vibration is on at the first start", 1, vibrations[0]);

			phone = Phone.toMainMenu();
			phone.choose(3);
			phone.waitFor("settings", "currentScreen", 2);
			// Row 6 turns vibration off before SOFT_LEFT saves, so the second turn must leave the
			// count at 1.
			phone.choose(6);
			phone.key(Phone.SOFT_LEFT);
			phone.waitFor("main menu", "currentScreen", 0);
			phone.firstPlayer(0, 0, 0);
			phone.againstNewOpponent(1, 0, 0, 2);
			turnTheBoard(phone);
			assertEquals("no vibration while it is off", 1, vibrations[0]);
		} finally {
			current.set(null, device);
		}
	}

	/**
	 * In the rotating mode the board turns after four moves.
	 */
	static void turnTheBoard(Phone phone) throws Exception {
		phone.drop(2);
		phone.drop(3);
		phone.drop(4);
		phone.drop(5);
		// hurry is called for as long as the state reads 11; the turn is then awaited from state
		// 12.
		while (phone.state() == 11) {
			phone.hurry();
		}
		phone.waitForState(12);
		phone.waitForTurn();
	}
}

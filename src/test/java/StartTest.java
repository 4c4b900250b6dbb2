import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet starts: splash pictures, loading, the sound prompt and the main menu.
 */
public class StartTest {
	@Test
	public void bootShowsTheFirstSplash() throws Exception {
		Phone phone = Phone.boot();
		phone.waitForState(1);
		assertEquals(Boolean.FALSE, phone.get("loaded"));
	}

	@Test
	public void loadingEndsOnTheSoundPromptAndItsAnswerOpensTheMainMenu() throws Exception {
		Phone phone = Phone.boot();
		phone.skipToSoundPrompt();
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		phone.waitFor("main menu", "currentScreen", 0);
	}
}

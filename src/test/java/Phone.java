import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Boots the built jar in MicroEmulator's headless launcher (one emulator for the test JVM, a new
 * MIDlet for each boot) and drives it by key and pointer events, as a phone would.
 */
final class Phone {
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static boolean started = false;
	private static String url;
	private static Phone last;
	MIDlet midlet;

	/**
	 * A new MIDlet on empty record stores.
	 */
	static Phone boot() throws Exception {
		if (started) {
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		return launch();
	}

	/**
	 * A new MIDlet on the record stores the last one left.
	 */
	static Phone restart() throws Exception {
		return launch();
	}

	private static synchronized Phone launch() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (last != null) {
			// the game loop of the MIDlet before ends with it, as it would on a phone
			last.field(last.cls("GameCanvas"), "running").set(last.canvas(), Boolean.FALSE);
		}
		if (!started) {
			url = new File(System.getProperty("hg.jar", "target/hg.jar")).toURI().toString();
			Headless.main(new String[] {"--resizableDevice", "240", "320", url});
			started = true;
		} else {
			// the jar opens on MicroEmulator's launcher, whose launch command starts the MIDlet
			Launcher.removeMIDletEntries();
			Common.openMIDletUrlSafe(url);
			Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
			Field command = Launcher.class.getDeclaredField("CMD_LAUNCH");
			Field list = Launcher.class.getDeclaredField("menuList");
			command.setAccessible(true);
			list.setAccessible(true);
			launcher.commandAction((Command) command.get(null), (Displayable) list.get(launcher));
		}
		Phone phone = new Phone();
		last = phone;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != old && m.getClass().getName().equals("HG")) {
				phone.midlet = m;
				return phone;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/**
	 * Boots and answers the sound prompt with no, which leads to the main menu.
	 */
	static Phone toMainMenu() throws Exception {
		return answerNo(boot());
	}

	/**
	 * Restarts on the record stores the last MIDlet left and answers the sound prompt with no.
	 */
	static Phone restartToMainMenu() throws Exception {
		return answerNo(restart());
	}

	private static Phone answerNo(Phone phone) throws Exception {
		phone.skipToSoundPrompt();
		phone.key(DOWN);
		phone.key(SELECT);
		phone.waitFor("main menu", "currentScreen", 0);
		return phone;
	}

	/**
	 * Moves the menu selection to a row and selects it.
	 */
	void choose(int row) throws Exception {
		for (int i = 0; i < 12 && intField("selectedRow") != row; i++) {
			key(intField("selectedRow") < row ? DOWN : UP);
		}
		if (intField("selectedRow") != row) {
			throw new AssertionError("row " + row + " cannot be chosen on screen " + intField("currentScreen"));
		}
		key(SELECT);
	}

	/**
	 * On a name screen: three letters, 0 for A up to 25 for Z, then the left soft key submits.
	 */
	void enterName(int first, int second, int third) throws Exception {
		int[] letters = {first, second, third};
		for (int i = 0; i < 3; i++) {
			keys(UP, letters[i]);
			if (i < 2) {
				key(RIGHT);
			}
		}
		key(SOFT_LEFT);
	}

	/**
	 * From the main menu with no player yet: a new player, theme 0, then the opponent menu.
	 */
	void firstPlayer(int first, int second, int third) throws Exception {
		choose(1);
		waitFor("name entry", "currentScreen", 24);
		enterName(first, second, third);
		waitFor("theme choice", "currentScreen", 30);
		key(SELECT);
		waitFor("opponent menu", "currentScreen", 21);
	}

	/**
	 * From the opponent menu: the computer, the next free theme, classic mode and a level
	 * (0 easy .. 3 expert); ends when the game waits for the first move.
	 */
	void classicAgainstComputer(int level) throws Exception {
		chooseOpponent(2);
		waitFor("game mode", "currentScreen", 19);
		choose(2);
		waitFor("computer level", "currentScreen", 16);
		choose(level + 1);
		waitForState(10);
	}

	/**
	 * From the opponent menu: a new opponent, the next free theme and a game mode (1 classic, 2
	 * rotating, 3 random); ends when the game waits for the first move.
	 */
	void againstNewOpponent(int first, int second, int third, int mode) throws Exception {
		againstNewOpponentName(first, second, third);
		choose(mode + 1);
		waitForState(10);
	}

	/**
	 * From the opponent menu: a new opponent with the next free theme; ends on the game modes.
	 */
	void againstNewOpponentName(int first, int second, int third) throws Exception {
		choose(3);
		waitFor("opponent's name", "currentScreen", 25);
		enterName(first, second, third);
		waitFor("opponent theme", "currentScreen", 31);
		key(SELECT);
		waitFor("game mode", "currentScreen", 19);
	}

	/**
	 * From the main menu, with players in the list: the player of a row of the player list, its
	 * theme, then the opponent menu.
	 */
	void choosePlayer(int row) throws Exception {
		choose(1);
		waitFor("player menu", "currentScreen", 20);
		choose(2);
		waitFor("player list", "currentScreen", 22);
		choose(row);
		waitFor("theme choice", "currentScreen", 30);
		key(SELECT);
		waitFor("opponent menu", "currentScreen", 21);
	}

	/**
	 * From the opponent menu: the opponent of a row of the opponent list (2 is the computer) and
	 * its theme.
	 */
	void chooseOpponent(int row) throws Exception {
		choose(2);
		waitFor("opponent list", "currentScreen", 23);
		choose(row);
		waitFor("opponent theme", "currentScreen", 31);
		key(SELECT);
	}

	/**
	 * From the game mode screen: classic, and the easy level when the opponent is the computer.
	 */
	void classic() throws Exception {
		waitFor("game mode", "currentScreen", 19);
		choose(2);
		if (computersTurn() || ((int[][]) get("counters"))[1][7] == ((Integer) get("computerName")).intValue()) {
			waitFor("computer level", "currentScreen", 16);
			choose(1);
		}
		waitForState(10);
	}

	/**
	 * From a game, through the in-game menu, back to the main menu (the pair is saved).
	 */
	void leaveGame() throws Exception {
		waitForState(10);
		key(SOFT_RIGHT);
		waitFor("in-game menu", "currentScreen", 7);
		choose(4);
		waitFor("main menu", "currentScreen", 0);
	}

	int column() throws Exception {
		return ((Number) call("columnAt", new Class[] {int.class}, new Object[] {get("currentPos")})).intValue();
	}

	/**
	 * Waits until a player may move (state 10 with a side that is not the computer), answering
	 * taunts and hurrying falling pieces on the way.
	 */
	void waitForTurn() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			int s = state();
			if (s == 10 && !computersTurn()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no turn; canvas state " + s);
			}
			if (s == 25) {
				key(SELECT);
			} else {
				hurry();
			}
		}
	}

	/**
	 * Hurries a falling piece with the select key, once and only while it is more than a cell above
	 * its landing, so the press cannot reach the next turn and drop a piece there.
	 */
	void hurry() throws Exception {
		int cellH = intField("cellH");
		int landY = ((Number) call("indexToY", new Class[] {int.class}, new Object[] {Integer.valueOf(10 - intField("placedCell") / 14)})).intValue();
		if (state() == 11 && intField("fallSpeed") == 1 && landY - intField("pieceY") > cellH) {
			key(SELECT);
		} else {
			Thread.sleep(20);
		}
	}

	boolean computersTurn() throws Exception {
		int[][] counters = (int[][]) get("counters");
		int side = intField("currentSide");
		return side >= 0 && counters[side][7] == ((Integer) get("computerName")).intValue();
	}

	/**
	 * Moves the piece of the side whose turn it is to a column and drops it there.
	 */
	void drop(int col) throws Exception {
		waitForTurn();
		for (int i = 0; i < 10 && column() != col; i++) {
			Object before = get("nextPos");
			key(column() < col ? RIGHT : LEFT);
			waitForMove(before);
		}
		key(SELECT);
		if (state() == 10 || intField("column") != col) {
			throw new AssertionError("the piece was not dropped in column " + col);
		}
	}

	/**
	 * Waits until the piece has been sent on from the place it was going to (before) and has come
	 * to rest, with a tap's hold on the keys released.
	 */
	void waitForMove(Object before) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while ((get("nextPos").equals(before) || !get("nextPos").equals(get("currentPos")) || ((Boolean) get("GameCanvas", "dragLocked")).booleanValue())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * Code of a board cell: 0 empty, 1 first side, 2 second side, negative for a cut corner.
	 */
	int cell(int row, int col) throws Exception {
		return ((short[][][]) get("board"))[row][col][0];
	}

	/**
	 * A new phone on which a first player starts a game against a new second player in a mode (1
	 * classic, 2 rotating, 3 random).
	 */
	static Phone twoPlayers(int mode) throws Exception {
		Phone phone = toMainMenu();
		phone.firstPlayer(0, 0, 0);
		phone.againstNewOpponent(1, 1, 1, mode);
		return phone;
	}

	void skipToSoundPrompt() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (intField("currentScreen") != 8 || !boolField("menuShown")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no sound prompt; canvas state " + state());
			}
			int s = state();
			if (s == 1 || s == 2) {
				// a key cuts the wait for the next splash picture
				key(SELECT);
			} else {
				Thread.sleep(50);
			}
		}
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void key(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(40);
		display().keyReleased(code);
		Thread.sleep(260);
	}

	void keys(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(40);
		display().pointerReleased(x, y);
		Thread.sleep(260);
	}

	void drag(int x, int y, int toX, int toY) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(40);
		int steps = 5;
		for (int i = 1; i <= steps; i++) {
			display().pointerDragged(x + (toX - x) * i / steps, y + (toY - y) * i / steps);
			Thread.sleep(120);
		}
		display().pointerReleased(toX, toY);
		Thread.sleep(260);
	}

	void pauseApp() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	Class cls(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	private Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return get("HG", name);
	}

	Object get(String cls, String name) throws Exception {
		Object owner = cls.equals("HG") ? midlet : cls.equals("GameCanvas") ? canvas() : null;
		return field(cls(cls), name).get(owner);
	}

	void set(String name, Object value) throws Exception {
		field(cls("HG"), name).set(midlet, value);
	}

	int intField(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean boolField(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	Object canvas() throws Exception {
		return field(cls("HG"), "canvas").get(null);
	}

	int state() throws Exception {
		Object c = canvas();
		return c == null ? -1 : ((Integer) get("GameCanvas", "state")).intValue();
	}

	Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = cls("HG").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(midlet, args);
	}

	void waitForState(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("canvas state " + state() + ", waited for " + state);
			}
			Thread.sleep(20);
		}
	}

	void waitFor(String what, String field, int value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (intField(field) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + ": " + field + " is " + intField(field));
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Paints what the screen shows into a PNG file.
	 */
	void screenshot(String path) throws Exception {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		display().paint(g);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, 240, 320, rgb, 0, 240);
		ImageIO.write(out, "png", new File(path));
	}
}

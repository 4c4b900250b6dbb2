/**
 * Steps taken while the splash pictures of state 1 show, one for each picture.
 */
final class Preloader {
	/**
	 * The picture before this one is no longer drawn; its memory is handed back before the next
	 * one loads and before the loading screen starts.
	 */
	static void advance(HG game) {
		game.changed = true;
		System.gc();
	}
}

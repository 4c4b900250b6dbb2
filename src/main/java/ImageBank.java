import javax.microedition.lcdui.Image;

/**
 * The icons of menu rows whose value is 0xFF00 | id, loaded from /iNN.png (NN the id, two
 * digits) the first time they are asked for.
 */
final class ImageBank {
	private static Image[] images = new Image[256];

	static Image getImage(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/i" + (id < 10 ? "0" : "") + id + ".png");
			} catch (Exception e) {
			}
		}
		return images[id];
	}

	/**
	 * The icon of a menu row's value.
	 */
	static Image get(int value) {
		return getImage(value & 0xFF);
	}

	/**
	 * Shows the picture on the overlay page, which goes back to the menu on a key or a tap.
	 */
	static void display(Image image) {
		GameCanvas.overlayScreen.picture = image;
		HG.dispatchAction(5);
	}
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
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
				// An icon that cannot be loaded is drawn as an empty one of the same size.
				images[id] = Image.createImage(16, 16);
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
	 * Shows the icon on the whole screen until a key closes it, then the game comes back.
	 */
	static void display(Image image) {
		Alert alert = new Alert(null, null, image, null);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(HG.instance).setCurrent(alert, HG.canvas);
	}
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A plain page over the game's background, opened from the main menu by action 5 in canvas state
 * 28. It shows the text of the menu row that opened it, and the picture ImageBank hands it; a key
 * or a tap closes it and brings that menu back.
 */
final class OverlayScreen {
	Image picture = null;
	private HG game;
	private String title = "";

	OverlayScreen(HG game) {
		this.game = game;
	}

	void show() {
		title = HG.getString(HG.screenItems[HG.currentScreen][HG.selectedRow << 2]);
		game.changed = true;
	}

	void draw(Graphics g) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		game.drawBackground(g);
		g.setClip(0, 0, w, h);
		Font font = GameCanvas.fonts[1];
		g.setFont(font);
		g.setColor(GameCanvas.palette[38]);
		String[] lines = HG.wrapText(title, font, w - 20);
		int y = (h - lines.length * font.getHeight()) / 2;
		if (picture != null) {
			g.drawImage(picture, w / 2, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
		}
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				g.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += font.getHeight();
		}
	}

	void update() {
		if (GameCanvas.isKeyDown(75) || GameCanvas.isKeyDown(80) || GameCanvas.isKeyDown(85)) {
			close();
		}
	}

	void handlePointer(int x, int y) {
		close();
	}

	private void close() {
		picture = null;
		HG.canvas.setState(4);
		HG.menuShown = true;
		HG.logoShown = true;
		GameCanvas.switchButtons(true);
		game.changed = true;
	}
}

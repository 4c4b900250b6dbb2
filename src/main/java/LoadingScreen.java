/**
 * Loads one stage of the game while the canvas shows the loading bar (state 5), then runs the
 * menu action that follows it.
 */
final class LoadingScreen implements Runnable {
	int stage;
	/**
	 * 0 to 100; initScreen and HG.loadImages raise it as they go.
	 */
	int progress = 0;
	private GameCanvas canvas;
	private int nextAction;

	LoadingScreen(GameCanvas canvas, int stage, int nextAction) {
		this.canvas = canvas;
		this.stage = stage;
		this.nextAction = nextAction;
		GameCanvas.loadingScreen = this;
		canvas.setState(5);
		new Thread(this).start();
	}

	public void run() {
		canvas.initScreen(stage);
		progress = 100;
		// 527 is action 15 with 2: the splash state 2, which ends on menu screen 8.
		if (nextAction >= 0) {
			HG.dispatchAction(nextAction);
		}
	}
}

/**
 * Works out the computer's move in the background (canvas state 26) while its piece wanders
 * over the board; updatePosition waits for this thread to end and then sends the piece to
 * computerX.
 */
final class WorkerThread extends Thread {
	private GameCanvas canvas;

	WorkerThread(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.game.computerX = canvas.game.computeMove();
	}
}

import java.util.Vector;

/**
 * The Queue Drainer holds values queued using the enqueue() method and
 * hands them to the Output class.
 * It runs in a separate thread that drains the queue every 60 milliseconds.
 */
public class QueueDrainer extends Thread {
	// Properties
	///////////////////////////
	static Vector queue; // queue of values to be output
	static boolean started = false;
	static boolean idle = false;
	static int cycles = 0;

	// Methods
	///////////////////////////

	/**
	 * Add an integer value to the queue to be output from the
	 * Queuedrainer.
	 * @param i int
	 */
	public static synchronized void enqueue(int i) {
		if (queue == null) {
			queue = new Vector(1, 1);
		}
		if (idle) {
		}
		queue.addElement(new Integer(i));
	}

	/**
	 * Output an integer value directly, skipping negative values.
	 * @param i int
	 */
	public static void forward(int i) {
		if (i >= 0) {
			Output.send(i);
		}
	}

	/**
	 * Drain the queue.
	 */
	public void run() {
		while (true) {
			try {
				cycles++;
				idle = false;
				started = true;
				int queued = 0;
				if (queue != null) {
					// Size is taken once, so values enqueued during this drain wait for the next
					// cycle.
					queued = queue.size();
				}

				// While Output is blocked nothing is drained; values stay queued.
				if (queued > 0 && !Output.blocked) {
					int i = 0;
					while (i < queued) {
						int k = ((Integer) (queue.elementAt(0))).intValue();
						// The head is removed before begin and end, so a value that throws there
						// is not tried again and the values behind it still go out in order.
						queue.removeElementAt(0);
						Output.begin(k);
						Output.end(k);
						i++;
					}
				}
				if (Output.blocked) {
					Output.tick();
				}
				idle = true;

				Thread.sleep(60);
			}

			catch (InterruptedException e) {
				return;
			}
			catch (Exception e) {
				;
			}

		}
	}

}

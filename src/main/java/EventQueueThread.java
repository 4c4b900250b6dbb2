import java.util.Vector;

// FIFO thread that runs continuously, handing each queued event
// number to the EventHub roughly every 100 ms.
public class EventQueueThread extends Thread {
	static Vector eventQueue = null;
	static boolean started = false;
	static boolean idle = false;

	static int cycleCount = 0;
	public EventQueueThread() {
	}
	public static synchronized void enqueue(int cbnode) {
		if(eventQueue == null) 
		{
			eventQueue = new Vector(1, 1);
		}
		if(idle) {
		}
		eventQueue.addElement(new Integer(cbnode));
	}
	public static void dispatch(int cbnode) {
		// Negative numbers are dropped without firing.
		if(cbnode >= 0) {
			EventHub.fire(cbnode);
		}
	}
	public void run() {
		while(true) {
			try {
				cycleCount++;
				int localCount = 0;
				idle = false;
				started = true;
				// A null queue means nothing was enqueued yet and counts as empty.
				if(eventQueue != null) {
					localCount = eventQueue.size();
				}
				if(localCount > 0) {
					if(!EventHub.blocked) {
						// Only the events present at the start of this cycle are handled
						for (int i = 0 ; i < localCount ; i++) {
							// The head is removed before it is handled, so an event that throws
							// is not retried and does not hold up the events behind it.
							int processorNumber = (Integer)eventQueue.elementAt(0);
							eventQueue.removeElementAt(0);
							EventHub.handleEvent(processorNumber);
							EventHub.completeEvent(processorNumber);
						}
					}
					
				}
				if(EventHub.blocked) {
					EventHub.handleBlocked();
				}
				idle = true;
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}

import java.io.InputStream;

/**
 * Polls the input stream and queues a CND_MS_ONRECEIVED event. It then waits until
 * handleRunObject marks the event called, or Stop ends listening, so each socket has at most one
 * pending receive event.
 */
public class moosockListener implements Runnable{
	CRunmoosock thisObject;
	moosockSocket socket;
	volatile boolean listen; // Set by Stop from another thread
	Thread t;
	int lastAvailable;
	
	public moosockListener(CRunmoosock e, moosockSocket q) {
		thisObject = e;
		socket = q;
	}
	
	public void Start() {
		if(t != null)
			Stop();
		t = new Thread(this);
		t.setName("listener");
		listen = true;
		t.start();
	}
	
	/**
	 * Joins the thread, so Stop blocks until the loop sees listen set to false.
	 */
	public void Stop() {
		listen = false;
		if(t != null) {
			try {
				t.join();
			} catch (Exception e) {
			}
			t = null;
		}
	}

	public void ResetAvailable() {
		lastAvailable = 0;
	}
	
	public void run() {
		try {
			InputStream input = socket.socket.getInputStream();
			while(listen) {
				Thread.yield();
				// Firing only when available() changes keeps unread data from raising the event
				// again. ResetAvailable clears the remembered count.
				if(input.available() > 0 && input.available() != lastAvailable) {
					lastAvailable = input.available();
					moosockSocketEvent e = new moosockSocketEvent(moosockCnds.CND_MS_ONRECEIVED, socket);
					synchronized(thisObject.eventLock) {
						thisObject.events.add(e);
					}
					while(!e.called && listen)
						Thread.yield();
				}
			}
		} catch (Exception e) {
		}
	}
}

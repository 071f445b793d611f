/*
 * Auto-resetting signal: signal sets the flag and wakes one waiter, and await consumes it, so each
 * signal releases one await; run signals, so it can serve as a task.
 */
package prirono.util;

public final class Event extends prirono.Waitable implements prirono.syncexec2.DisposableRunnable {
	
	private boolean signaled;
	
	public Event(final boolean b) {
	    signaled = b;
	}

	public Event() {
	    this(false);
	}

	public synchronized void signal() {
	    signaled = true;
	    this.notifyOneWaiter();
	}
	public synchronized void await() {
	    for(;;) {
		if (signaled) {
		    signaled = false;
		    return;
		}
		this.waitForever();
	    }
	}
	
	public void run() {
	    signal();
	}
}

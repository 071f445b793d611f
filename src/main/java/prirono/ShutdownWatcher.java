package prirono;


/**
 * Checks an essential task. If the task has died, logs this and relays its shutdown to the owning
 * socket; otherwise marks the socket connected and notifies its interests.
 */
public class ShutdownWatcher implements Runnable {
	final Http10ClientStreamSocket owner;
	private final Task essential;

	ShutdownWatcher(Http10ClientStreamSocket owner,
			Task essential) {
		this.owner = owner;
		this.essential = essential;
	}

	public void run() {
		if (!essential.isAlive()) {
			Log.log("We shutdown " + owner + " because essential object "+essential+" shutdown with status "+essential.describeStatus(), 10, "http10cc");
			Http10ClientStreamSocket.relayGd(owner, essential);
			return;
		}
		owner.connected = true;
		owner.invokeInterests(false, true);
	}
}

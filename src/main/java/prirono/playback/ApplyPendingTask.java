/*
 * Runnable that calls applyPending on its stream core when run.
 */
package prirono.playback;

public class ApplyPendingTask implements Runnable {
	final StreamCore owner;
	
	ApplyPendingTask(final StreamCore owner) {
		this.owner = owner;
	}

	public void run() {
		owner.applyPending();
	}
}

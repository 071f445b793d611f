/*
 * Runnable that, when run, detaches the given stream core as a listener from the host's session.
 */
package prirono.playback;

public class DetachListenerTask implements Runnable {
	final StreamCoreHost owner;
	private final StreamCore listener;
	
	DetachListenerTask(final StreamCoreHost owner, final StreamCore listener) {
		this.owner = owner;
		this.listener = listener;
	}

	public void run() {
		StreamCoreHost.sessionOf(owner).detachListener(listener);
	}
}

package prirono;

/**
 * Runs a task and finishes the listener once no handle is active and incomplete.
 */
public class CompletionWaiter implements Runnable {

	/**
	 * The listener we wait for completion.
	 */
	final SyncListenerBase listener;

	/**
	 * The handles we check for completion.
	 */
	private final ConnectionHandle[] handles;

	/**
	 * The runnable we call upon completion.
	 */
	private final Runnable done;

	/**
	 * Create a task which waits for the stated objects to complete.
	 * @param listener the listener to finish
	 * @param handles the objects to wait for
	 * @param done the runnable to run after all is completed
	 */
	CompletionWaiter(final SyncListenerBase listener, final ConnectionHandle[] handles,
			final Runnable done) {
		this.listener = listener;
		this.handles = handles;
		this.done = done;
	}

	public void run() {

		// No need to wait
		if (!this.listener.isActive() || this.listener.isComplete()) {
			return;
		}

		// Check all completions
		for (ConnectionHandle c : this.handles) {
			if (c.isActive() && !c.isComplete()) {
				return;
			}
		}

		// Run the completion task
		if (this.done != null) {
			this.done.run();
		}

		this.listener.finish();
	}

}

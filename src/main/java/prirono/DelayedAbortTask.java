package prirono;

/**
 * Aborts the connect operation if it is still active and its listeners can be taken.
 */
public class DelayedAbortTask implements Runnable {

	/**
	 * Create an abort task aborting the connection specified.
	 * @param parent the connect operation this is the delayed abort task for
	 */
	DelayedAbortTask(final ConnectDispatcher parent) {
		this.dispatcher = parent;
	}

	public void run() {

		// Nothing to do if the operation is no longer active
		if (!this.dispatcher.isActive()) {
			return;
		}

		// Are we to abort
		if (ConnectDispatcher.takeListenersOf(this.dispatcher, true) == null) {
			return;
		}

		// 40120 is passed on as it stands.
		ConnectDispatcher.hasPort(this.dispatcher, 40120);
	}

	final ConnectDispatcher dispatcher;
}

package prirono;

/**
 * Runs when the delegate of a listen delegator is ready: the delegator's start is complete.
 */
public final class CoreCompleteTask implements Runnable {

	final ListenDelegator owner;

	CoreCompleteTask(ListenDelegator owner) {
		this.owner = owner;
	}

	public void run() {
		owner.finish(prirono.syncexec2.Signal.OK);
	}
}

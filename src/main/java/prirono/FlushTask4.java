package prirono;

/**
 * Runs on the component of a listen delegator that closes: its delegate is closed too.
 */
public final class FlushTask4 implements Runnable {

	final ListenDelegator owner;

	FlushTask4(ListenDelegator owner) {
		this.owner = owner;
	}

	public void run() {
		Delegate delegate = owner.delegate;
		if (delegate != null) delegate.close();
	}
}

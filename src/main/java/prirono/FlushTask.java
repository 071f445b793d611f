package prirono;

/**
 * Runs when the source of a body stream has data to read: the read handler of the body stream is
 * run, so its reader takes the data.
 */
public final class FlushTask implements Cancellable {

	final HttpBodyStream owner;

	FlushTask(HttpBodyStream owner) {
		this.owner = owner;
	}

	public void cancel() {
		Cancellable handler = HttpBodyStream.getReadHandler(owner);
		if (handler != null) handler.cancel();
	}
}

package prirono;

/**
 * The reader of a listening socket while it waits for a connection to accept: the selector tells
 * it (through cancel) that one is waiting, and the socket's accept task then runs.
 */
public final class AcceptWaiter implements Cancellable {

	final ListeningSocket owner;

	AcceptWaiter(ListeningSocket owner) {
		this.owner = owner;
	}

	public void cancel() {
		ListeningSocket.acceptReady(owner);
	}
}

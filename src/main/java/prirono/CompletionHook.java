package prirono;

import prirono.syncexec2.OperationAttemptSequential;

/**
 * Runs once the rest of a connect header has been written to a new stream: the stream is attached
 * to the connecting stream, or the connect fails if the header could not be written.
 */
public final class CompletionHook implements Runnable {

	final ConnectingStream owner;

	private final OperationAttemptSequential write;

	private final ConnectionContext2 socket;

	CompletionHook(ConnectingStream owner, OperationAttemptSequential write, ConnectionContext2 socket) {
		this.owner = owner;
		this.write = write;
		this.socket = socket;
	}

	public void run() {
		if (write.isSuccessful()) {
			owner.attachStream(socket);
		} else {
			owner.failWithSocket(write, "header");
		}
	}
}

package prirono;

/**
 * Runs when the connect of an HTTP/1.0 client stream socket finishes, and lets the socket go on.
 */
public final class HttpConnectTask implements Runnable {

	final Http10ClientStreamSocket owner;

	HttpConnectTask(Http10ClientStreamSocket owner) {
		this.owner = owner;
	}

	public void run() {
		Http10ClientStreamSocket.onConnectFinished(owner);
	}
}

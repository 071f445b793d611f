package prirono;

/**
 * Finishes a handshake on its owner in a fixed order: it passes the result's sink on, verifies the
 * peer, then completes.
 */
public class ConnectTask4 implements Runnable {
	final IntercomHandshaker owner;
	private final ErrorResult source;

	ConnectTask4(IntercomHandshaker owner,
			ErrorResult source) {
		this.owner = owner;
		this.source = source;
	}

	public void run() {
		IntercomHandshaker.handleResult(owner, source.getSink());
		IntercomHandshaker.verifyPeer(owner);
		IntercomHandshaker.complete(owner);
	}
}

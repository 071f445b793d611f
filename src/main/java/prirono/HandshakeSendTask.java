package prirono;

/**
 * Runs when the connection an intercom handshake opened to its peer is done: on success the
 * handshake takes it as its transport and sends its hello.
 */
public final class HandshakeSendTask implements Runnable {

	final IntercomHandshaker owner;

	private final PendingConnection connection;

	HandshakeSendTask(IntercomHandshaker owner, PendingConnection connection) {
		this.owner = owner;
		this.connection = connection;
	}

	public void run() {
		if (!connection.isSuccess()) return;
		IntercomHandshaker.setTransport(owner, connection.getSink());
		IntercomHandshaker.listen(owner);
		IntercomHandshaker.sendHello(owner);
	}
}

package prirono;

/**
 * Runs when the transport an intercom handshake has taken closes: the handshake ends, unless it
 * has released the transport meanwhile.
 */
public final class TransportCloseTask implements Runnable {

	final IntercomHandshaker owner;

	private final ErrorSink transport;

	TransportCloseTask(IntercomHandshaker owner, ErrorSink transport) {
		this.owner = owner;
		this.transport = transport;
	}

	public void run() {
		IntercomHandshaker.transportClosed(owner, transport);
	}
}

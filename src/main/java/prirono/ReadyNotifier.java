package prirono;

/**
 * After a handshake, hands the resulting channel to the server's listener if the handshake
 * succeeded and the server is still active; otherwise it flushes the pending reply.
 */
public class ReadyNotifier implements Runnable {
	final SslServer owner;
	private final SshHandshake ready;
	private final ConnectionContext2 reply;

	ReadyNotifier(SslServer owner, SshHandshake ready,
			ConnectionContext2 reply) {
		this.owner = owner;
		this.ready = ready;
		this.reply = reply;
	}

	public void run() {
		if (ready.isSuccessful() && owner.isActive()) {
			SslServer.getListener(owner).handle(null, ready.getChannel());
		} else
			reply.flush();
	}
}

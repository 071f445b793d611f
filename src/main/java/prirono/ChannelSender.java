package prirono;

/**
 * Takes the packet sockets accepted for a stream address, makes a stream of each and hands it to
 * the acceptor of the address.
 */
public final class ChannelSender implements ResultListener {

	final StreamAddress owner;

	private final Acceptor acceptor;

	ChannelSender(StreamAddress owner, Acceptor acceptor) {
		this.owner = owner;
		this.acceptor = acceptor;
	}

	public void onResult(ErrorSink socket) {
		acceptor.handle(null, PacketStream.create(socket, socket.getAddress().toString(), owner));
	}
}

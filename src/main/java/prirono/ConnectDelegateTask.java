package prirono;

/**
 * Runs on the delegate's component of a cross-component packet connect and starts the connect
 * there.
 */
public final class ConnectDelegateTask implements Runnable {

	final SocketAddressPacket owner;

	ConnectDelegateTask(SocketAddressPacket owner) {
		this.owner = owner;
	}

	public void run() {
		SocketAddressPacket.connectDelegateOf(owner);
	}
}

package prirono;

/**
 * Finishes the owner's connect when run.
 */
public class ShutdownTask2 implements Runnable {
	final SocketAddressPacket owner;

	ShutdownTask2(SocketAddressPacket owner) {
		this.owner = owner;
	}

	public void run() {
		SocketAddressPacket.finishConnectOf(owner);
	}
}

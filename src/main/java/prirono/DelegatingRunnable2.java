package prirono;

/**
 * A runnable delegating to the send method of a socket.
 */
public class DelegatingRunnable2 implements Runnable {

	/**
	 * Owning socket.
	 */
	final UdpSocket2 socket;

	/**
	 * The item to send.
	 */
	private final BaseItem item;

	/**
	 * Creates a new delegating runnable.
	 * @param socket the socket we send from
	 * @param item the item we send
	 */
	DelegatingRunnable2(final UdpSocket2 socket, final BaseItem item) {
		this.socket = socket;
		this.item = item;
	}

	/**
	 * Sends on whatever thread runs this task.
	 */
	public void run() {
		UdpSocket2.sendFrom(this.socket, this.item);
	}
}

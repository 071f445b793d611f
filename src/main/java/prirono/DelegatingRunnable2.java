package prirono;

/**
 * A runnable delegating to the send method of a socket.
 */
public class DelegatingRunnable2 implements Runnable {

	/**
	 * Owning socket.
	 */
	final OctoStreamSocket socket;

	/**
	 * The item to send.
	 */
	private final BaseItem item;

	/**
	 * Creates a new delegating runnable.
	 * @param socket the socket we send from
	 * @param item the item we send
	 */
	DelegatingRunnable2(final OctoStreamSocket socket, final BaseItem item) {
		this.socket = socket;
		this.item = item;
	}

	/**
	 * Sends on whatever thread runs this task.
	 */
	public void run() {
		OctoStreamSocket.sendFrom(this.socket, this.item);
	}
}

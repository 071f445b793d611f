package prirono;

/**
 * A task which may be added to a careful socket close operation to close the socket forcefully.
 */
public class SocketCloseTimeoutTask implements Runnable {

	/**
	 * The socket to close.
	 */
	private final ConnectionContext2 connection;

	/**
	 * Creates a socket close operation.
	 * @param connection the connection to close
	 */
	SocketCloseTimeoutTask(final ConnectionContext2 connection) {
		this.connection = connection;
	}

	/**
	 * Runs when the careful close has waited too long for the FIN, and aborts the connection with
	 * the FIN-timeout reason.
	 */
	public void run() {
		Log
				.log("CarefulSocketCloser gives up waiting for FIN on "
						+ this.connection, 12, "socksys");
		this.connection.abort(prirono.syncexec2.Reasons.reasonWithText(40105, "FIN timeout"));
	}
}

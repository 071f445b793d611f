package prirono;

/**
 * Implements a runnable which connects to the source unless it is already connected.
 */
public class ReconnectTask3 implements Runnable {

	/**
	 * Create a runnable that connects the stated connector.
	 * @param parent the connector connecting
	 */
	ReconnectTask3(final SourceConnector parent) {
		this.connector = parent;
	}

	public void run() {

		// Only a disconnected source is connected; the connect started is kept as the connector's
		// pending one.
		if (!SourceConnector.sourceOf(this.connector).isConnected()) {
			Log
					.log(SourceConnector.nameOf(this.connector) + ": Will try to connect first time "
							+ "or reconnect due to a timeout", 15, "BackgSAuto");

			SourceConnector.setPending(this.connector, SourceConnector.sourceOf(this.connector).connect(null));
		}
	}

	/**
	 * The connector we belong to.
	 */
	final SourceConnector connector;
}

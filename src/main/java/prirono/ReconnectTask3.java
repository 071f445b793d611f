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

		// Only a disconnected source is marked pending. The pending time is the component clock's
		// now, which the connector uses when it connects.
		if (!SourceConnector.getSource(this.connector).isConnected()) {
			Log
					.log((Object) (SourceConnector.getName(this.connector) + ": Will try to connect first time "
							+ "or reconnect due to a timeout"), 15, "BackgSAuto");

			SourceConnector.setPending(this.connector, this.connector.component.getContext().getClock().now());
		}
	}

	/**
	 * The connector we belong to.
	 */
	final SourceConnector connector;
}

/*
 * Completes a client connection attempt. A failed stream shuts the connector down with code 40100.
 * A successful one becomes the connector's transport and starts a client handshake.
 */
package prirono;

public class ClientConnectTask implements Runnable {
    final SslConnector connector;

    private final ConnectingStream stream;

    ClientConnectTask(SslConnector c, ConnectingStream cs) {
        this.connector = c;
        this.stream = cs;
    }

    public void run() {
		if ( !this.stream.isSuccessful() ) {
			SslConnector.shutdown( this.connector, 40100 );
		} else {
			SslConnector.setTransport( this.connector,
					this.stream.getStream() );
			// Reads back the transport set just above, so these two steps must stay in this order.
			SslConnector.setSession( this.connector, new SshHandshake(
					SslConnector.getSslWrapper( this.connector ),
					SslConnector.getTransport( this.connector ), "client" ) );
			SslConnector.startChild( this.connector,
					SslConnector.getSession( this.connector ),
					( SslConnector.getShutdownTask( this.connector ) ),
					10000 );
		}
    }
}

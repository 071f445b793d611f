/*
 * Completes a TCP connect. The stream is registered as a cleanup on the connection before anything
 * else. A non-null stream result then becomes the connection's handler, while null relays a
 * tcpconnect failure and stops the stream as failed.
 */
package prirono;

import prirono.syncexec2.CloseReason;
import prirono.syncexec2.Finishable;
import prirono.util.RunnableFactory;

public class TcpConnectTask implements Runnable {
    final HttpAddress address;

    private final DigestAuthConnection connection;

    private final ConnectingStream stream;

    TcpConnectTask(HttpAddress addr, DigestAuthConnection dac,
            ConnectingStream cs) {
        this.address = addr;
        this.connection = dac;
        this.stream = cs;
    }

    public void run() {
        this.connection.addCleanup(RunnableFactory.wrap((Finishable) this.stream));
        final ConnectionContext2 result = this.stream.getStream();
		if ( result != null ) {
        	this.connection.setHandler(result);
		} else {
			this.connection.relayFailure(this.stream, "tcpconnect");
			this.stream.stopWith(CloseReason.FAILED);
		}
	}	
}

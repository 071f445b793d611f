/*
 * Completion handler for a socket connect. It first removes onDone from the result's cancel
 * handlers, then either fails the result from the connection's error, tagged "socket", or delivers
 * the connection wrapped by StreamPacket.
 */
package prirono;

import prirono.util.OctoBuffer;

/*
    Completes the ErrorResult with the connection, or with the connection's failure.
*/
public class ConnectResultHandler implements ExtendedContext {
	final StreamPacket owner;
	private final ErrorResult result;
	private final Runnable onDone;
	ConnectResultHandler(StreamPacket owner, ErrorResult result, Runnable onDone) {
		this.owner = owner;
		this.result = result;
		this.onDone = onDone;
	}
	public void handle(OctoBuffer requestData, ConnectionContext2 connection) {
		result.removeCancelHandler(onDone);
		if (connection.hasFailed())
			result.failFrom(connection, "socket");
		else
			result.setResult(StreamPacket.wrap(owner, connection));
	}
}

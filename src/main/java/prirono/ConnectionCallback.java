package prirono;

import prirono.util.OctoBuffer;

/**
 * Gets the connection a SplitBalancer set up for a route once the greeting has been written: it
 * becomes a new pipe, or, if the connection failed, the route is reported as failed.
 */
public final class ConnectionCallback implements BufferHandler {

    final SplitBalancer owner;
    private final RouteAttempt attempt;
    private final int sequence;
    private final int streamIndex;

    ConnectionCallback(SplitBalancer owner, RouteAttempt attempt, int sequence, int streamIndex) {
        this.owner = owner;
        this.attempt = attempt;
        this.sequence = sequence;
        this.streamIndex = streamIndex;
    }

    public void handle(OctoBuffer buffer, ConnectionContext2 context) {
        // The next connection for the route may be set up from now on.
        this.attempt.setupPending = false;
        if (buffer == null || context == null || context.isClosed()) {
            Log.log("Connection " + this.sequence + " of stream " + this.streamIndex + " via " + this.attempt + " failed", 15, "split3");
            this.owner.onConnectionFailed(this.attempt.task, true);
            return;
        }
        this.owner.addPipe(this.attempt, this.sequence, buffer, (StreamSocket) context);
    }
}

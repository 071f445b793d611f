package prirono;

/**
 * Runs when the connect that a ConnectTask left pending has finished: the abort task left with
 * the connecting stream is withdrawn, and the stream gets the connected channel, or fails with
 * the channel's outcome.
 */
public final class ChannelConnectedTask implements Runnable {

    final ConnectTask task;

    private final ConnectingStream connecting;

    private final DispatchTask3 abortTask;

    ChannelConnectedTask(ConnectTask task, ConnectingStream connecting, DispatchTask3 abortTask) {
        this.task = task;
        this.connecting = connecting;
        this.abortTask = abortTask;
    }

    public void run() {
        this.connecting.removeRunnable(this.abortTask);
        final TcpSocketChannel connection = this.task.connection;
        // A channel without an outcome is still open, so its connect went through.
        if (connection.isPending()) {
            SocketSystem.initTcpSockets(connection);
            this.connecting.attachStream(connection);
        } else {
            this.connecting.failWithResult(connection.outcome);
        }
    }
}

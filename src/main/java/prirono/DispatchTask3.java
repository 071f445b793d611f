package prirono;

/**
 * Left with the connecting stream while a TCP connect is still in progress; run when the stream
 * gives up waiting, it aborts the connect.
 */
public class DispatchTask3 implements Runnable {

    final ConnectTask task;
    private final ConnectingStream connecting;

    DispatchTask3(ConnectTask task, ConnectingStream connecting) {
        this.task = task;
        this.connecting = connecting;
    }

    public void run() {
        final TcpSocketChannel connection = this.task.connection;
        if (connection != null && connection.isPending()) {
            Log.log("Aborting connect of " + connection + " for " + this.connecting, 15, "osf2tcp");
            connection.abort();
        }
    }
}

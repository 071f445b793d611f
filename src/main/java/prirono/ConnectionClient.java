package prirono;

import prirono.syncexec2.StreamTask;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * An operation that opens a stream socket to its target and runs a stream task on it; the
 * connect itself is done by ConnectTask5.
 */
public abstract class ConnectionClient extends TimedOperation {

    /**
     * Creates the sockets of a ConnectionClient.
     */
    public interface SocketSource {
        StreamSocket create();
    }

    final SocketSource socketFactory;
    private final HostPort2 target;
    private StreamSocket socket;
    private StreamTask task;

    protected ConnectionClient(SyncTSComponent component, SocketSource socketFactory, HostPort2 target) {
        super(component);
        this.socketFactory = socketFactory;
        this.target = target;
    }

    static HostPort2 getTarget(ConnectionClient client) {
        return client.target;
    }

    static void setSocket(ConnectionClient client, StreamSocket socket) {
        client.socket = socket;
    }

    static void setTask(ConnectionClient client, StreamTask task) {
        client.task = task;
    }

    @Override
    public String toString() {
        return getClass().getName() + " to " + this.target + (this.task == null ? "" : " running " + this.task) + (this.socket == null ? "" : " on " + this.socket);
    }
}

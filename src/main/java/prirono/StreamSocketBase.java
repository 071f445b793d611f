package prirono;

import prirono.syncexec2.Completable;
import prirono.syncexec2.SyncTSComponent;

/**
 * Base of stream sockets built from operations on another connection: the operations run as
 * children of the socket, hooks run when it shuts down, and when the shutdown starts the
 * socket's own cleanup is scheduled.
 */
public abstract class StreamSocketBase extends SocketInterests {

    protected StreamSocketBase(SyncTSComponent component) {
        super(component);
    }

    /**
     * Closes the sending side of the socket.
     */
    protected abstract void closeOutput();

    /**
     * Schedules the cleanup of the socket; called when its shutdown starts.
     */
    protected abstract void scheduleClose();

    @Override
    protected void onStop() {
        closeOutput();
        scheduleClose();
    }

    /**
     * Runs the operation as a child of this socket; a child that cannot be attached because the
     * socket has ended is stopped.
     */
    protected final boolean tryAttach(Completable child) {
        if (attachChild(child)) return true;
        child.stop();
        return false;
    }

    /**
     * Runs the hook once the socket has shut down.
     */
    public final void addShutdownHook(Runnable hook) {
        addRunnable(hook);
    }

    /**
     * Closes the connection once the socket has shut down.
     */
    public final void addShutdownHook(ConnectionContext2 connection) {
        addRunnable(new CloseTask(connection));
    }

    public final boolean isClosed() {
        return isShutdown();
    }

    public final void fail(int code) {
        failWithStatus(code);
    }

    /**
     * The component the socket's work runs on.
     */
    public final SyncTSComponent getExecutor() {
        return component;
    }

    /** Closes a connection. */
    static final class CloseTask implements Runnable {
        private final ConnectionContext2 connection;

        CloseTask(ConnectionContext2 connection) {
            this.connection = connection;
        }

        public void run() {
            connection.close();
        }
    }
}

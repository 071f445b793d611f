package prirono;

import prirono.syncexec2.Completable;
import prirono.syncexec2.CompletionResult;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.syncexec2.SyncTSComponent;

/**
 * Base of stream sockets built from operations on another connection: the operations run as
 * children of the socket, hooks run when it shuts down, and when the shutdown starts the
 * socket's own cleanup is scheduled.
 */
public abstract class StreamSocketBase extends SocketInterests implements ConnectionContext2 {

    protected StreamSocketBase(SyncTSComponent component) {
        super(component);
    }

    /**
     * Closes the sending side of the socket.
     */
    public abstract void closeOutput();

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

    // ---- the ConnectionContext2 members a stream socket gets from the ones above and its own
    // read (writeInto), write (readBufferLimited), control and available

    public final int read(OctoBuffer sink, int maxBytes) {
        return writeInto(sink, maxBytes);
    }

    public final int readBufferLimited(OctoBuffer sink, int maxBytes) {
        return writeInto(sink, maxBytes);
    }

    public final int readInto(OctoBuffer sink) {
        return writeInto(sink, 100000);
    }

    public final int readBuffer(DataReader data) {
        return readBufferLimited(data, Integer.MAX_VALUE);
    }

    public final int write(DataReader data) {
        return readBufferLimited(data, Integer.MAX_VALUE);
    }

    /**
     * The given length is also the write limit, so at most that slice is written.
     */
    public final int readBytes(byte[] buffer, int start, int length) {
        return readBufferLimited((DataReader) new OctoBuffer(buffer, start, length), length);
    }

    public final int maxWriteSize() {
        return available();
    }

    /**
     * Every write goes out at once, so there is nothing to push out.
     */
    public void flush() {
    }

    /**
     * A stream socket is known by its remote end.
     */
    public Object getKey() {
        return getParentContext();
    }

    public final Object setOption(int option, Object value) {
        return control(option, value);
    }

    public final void setAttribute(int option, Object value) {
        control(option, value);
    }

    public final Object invoke(int command, Object argument) {
        return control(command, argument);
    }

    public final void addListener(Cancellable handler) {
        setReadHandler(handler);
    }

    public final void removeListener(Cancellable handler) {
        unsetReadHandler(handler);
    }

    public final void addReadListener(Cancellable handler) {
        setReadHandler(handler);
    }

    public final void removeReadListener(Cancellable handler) {
        unsetReadHandler(handler);
    }

    public final void addReadListener(ReadListener listener) {
        setReadHandler(listener);
    }

    public final void removeReadListener(ReadListener listener) {
        unsetReadHandler(listener);
    }

    public final void unsetReadable(Cancellable handler) {
        unsetReadHandler(handler);
    }

    public final void setReader(Cancellable handler) {
        setReadHandler(handler);
    }

    public final void pauseReading(Cancellable handler) {
        unsetReadHandler(handler);
    }

    public final void resumeReading(Cancellable handler) {
        setReadHandler(handler);
    }

    public final void pauseWriting(StreamLink handler) {
        removeListener(handler);
    }

    public final void resumeWriting(StreamLink handler) {
        addListener(handler);
    }

    /**
     * The listener is told through a link kept as the write handler.
     */
    public final void addWriteListener(WriteListener listener) {
        addListener(new AdaptedWriteListener(listener));
    }

    /**
     * Removes the link of the listener if it is the write handler; null removes any.
     */
    public final void removeWriteListener(WriteListener listener) {
        if (listener != null && writeHandler instanceof AdaptedWriteListener
                && ((AdaptedWriteListener) writeHandler).listener == listener) {
            removeListener(writeHandler);
        } else {
            removeListener(listener == null ? null : new AdaptedWriteListener(listener));
        }
    }

    public boolean isOpen() {
        return isRunning();
    }

    public final boolean isFailed() {
        return isShutdown() && !isSuccessful();
    }

    public final boolean hasFailed() {
        return isFailed();
    }

    public final void addCompletionHandler(Runnable task) {
        registerRunnable(task);
    }

    public final void addFinalizer(Runnable task) {
        registerRunnable(task);
    }

    /**
     * A stream socket stays on the component of the connection it is built on.
     */
    public boolean canMove() {
        return false;
    }

    public boolean moveTo(SyncTSComponent target, OctoBuffer data, PacketHandler handler) {
        Log.log("Attempt to move " + this + " to " + target, 5, "socksys");
        failWithStatus(40025);
        return false;
    }

    public final void attach(SyncTSComponent target) {
        if (target != getComponent()) {
            moveTo(target, null, null);
        }
    }

    public final void close() {
        flush();
        closeOutput();
    }

    /**
     * Closes the output, then ends with the result.
     */
    public final void closeWith(CompletionResult result) {
        if (isRunning()) {
            closeOutput();
        }
        finish(result);
    }

    /**
     * Ends with the reason at once, without closing the output first.
     */
    public final void abort(CompletionResult reason) {
        finish(reason);
    }
}

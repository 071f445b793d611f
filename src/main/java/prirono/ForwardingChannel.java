/*
 * Wraps a ConnectionContext2 and passes its calls on to that delegate. Most alias members are
 * final and lead into a few overridable methods: read, readBufferLimited, setReadHandler,
 * unsetReadHandler, addListener, removeListener, control, flush and closeOutput. A subclass that
 * overrides one of these therefore also changes every alias that leads to it. Moving the channel
 * elsewhere is refused. A delegate that is a PacketHandler3 gets this wrapper as its listener
 * during construction.
 */
package prirono;

import prirono.syncexec2.DelegatingSyncComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A channel that forwards its operations to another channel.
 */
public abstract class ForwardingChannel extends DelegatingSyncComponent implements ConnectionContext2 {

    /**
     * Public and final: fixed at construction and read directly as well as through getDelegate2.
     */
    public final ConnectionContext2 delegate;

    /**
     * The listener is set before any subclass constructor body runs, so the delegate may hold this
     * wrapper while the subclass's own fields are still unset.
     */
    protected ForwardingChannel(ConnectionContext2 delegate) {
        this.delegate = delegate;
        // Let a delegate that wants to know its wrapper register this one
        if (delegate instanceof PacketHandler3) ((PacketHandler3) delegate).setListener(this);
    }

    protected final ConnectionContext2 getDelegate2() {
        return delegate;
    }

    @Override
    public final int readBuffer(DataReader b) {
        // Integer.MAX_VALUE as the limit offers the whole reader to the delegate, through the
        // overridable readBufferLimited.
        return readBufferLimited(b, Integer.MAX_VALUE);
    }

    @Override
    public int readBufferLimited(DataReader b, int limit) {
        return delegate.readBufferLimited(b, limit);
    }

    @Override
    public int readBytes(byte[] b, int offset, int length) {
        return delegate.readBytes(b, offset, length);
    }

    @Override
    public void closeOutput() {
        delegate.closeOutput();
    }

    @Override
    public final int available() {
        return delegate.available();
    }

    @Override
    public void addListener(StreamLink link) {
        delegate.addListener(link);
    }

    @Override
    public void removeListener(StreamLink link) {
        delegate.removeListener(link);
    }

    @Override
    public final int readInto(OctoBuffer buffer) {
        // Each call moves at most 100000 bytes, through the overridable read.
        return read(buffer, 100000);
    }

    @Override
    public int read(OctoBuffer buffer, int max) {
        return delegate.read(buffer, max);
    }

    @Override
    public void setReadHandler(Cancellable h) {
        delegate.setReadHandler(h);
    }

    @Override
    public void unsetReadHandler(Cancellable h) {
        delegate.unsetReadHandler(h);
    }

    @Override
    public boolean hasReadHandler() {
        return delegate.hasReadHandler();
    }

    @Override
    public final ComponentMapper getParentContext() {
        return delegate.getParentContext();
    }

    @Override
    public final ComponentMapper getRoot() {
        return delegate.getRoot();
    }

    @Override
    public Object control(int cmd, Object param) {
        return delegate.control(cmd, param);
    }

    @Override
    public boolean moveTo(SyncTSComponent target, OctoBuffer headerHint, PacketHandler callback) {
        // Logged, then the delegate is flushed, but the move is always refused, matching canMove
        // returning false.
        Log.log("Attempt to move " + this + " to " + target, 5, "socksys");
        delegate.flush();
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public abstract String toString();

    @Override
    protected prirono.syncexec2.Completable target() {
        // The delegate serves as the base class's target.
        return getDelegate2();
    }

    // ---- the other ConnectionContext2 members, passed on to the delegate or to the ones above

    public final SyncTSComponent getExecutor() {
        // The executor is the base class's component, not anything taken from the delegate.
        return getComponent();
    }

    public final Object getKey() {
        return delegate.getKey();
    }

    /**
     * Writes through readBuffer, so a subclass that takes the writes sees these too.
     */
    public final int write(DataReader data) {
        return readBuffer(data);
    }

    /**
     * writeInto and the OctoBuffer overload of readBufferLimited both go through read; the
     * DataReader overload above goes to the delegate's readBufferLimited instead.
     */
    public final int writeInto(OctoBuffer buffer, int max) {
        return read(buffer, max);
    }

    public final int readBufferLimited(OctoBuffer buffer, int max) {
        return read(buffer, max);
    }

    /**
     * Reports the delegate's available() count as the write size.
     */
    public final int maxWriteSize() {
        return available();
    }

    public void flush() {
        delegate.flush();
    }

    /**
     * The read aliases from here to unsetReadable all pair up as setReadHandler or
     * unsetReadHandler; pause and resume reading map to unset and set.
     */
    public final void setReader(Cancellable h) {
        setReadHandler(h);
    }

    public final void pauseReading(Cancellable h) {
        unsetReadHandler(h);
    }

    public final void resumeReading(Cancellable h) {
        setReadHandler(h);
    }

    /**
     * Writing is paused and resumed by removing and re-adding the StreamLink listener.
     */
    public final void pauseWriting(StreamLink link) {
        removeListener(link);
    }

    public final void resumeWriting(StreamLink link) {
        addListener(link);
    }

    /**
     * These Cancellable overloads of addListener and removeListener change read handlers, while
     * the StreamLink overloads above change stream listeners.
     */
    public final void addListener(Cancellable h) {
        setReadHandler(h);
    }

    public final void removeListener(Cancellable h) {
        unsetReadHandler(h);
    }

    public final void addReadListener(Cancellable h) {
        setReadHandler(h);
    }

    public final void removeReadListener(Cancellable h) {
        unsetReadHandler(h);
    }

    public final void addReadListener(ReadListener h) {
        setReadHandler(h);
    }

    public final void removeReadListener(ReadListener h) {
        unsetReadHandler(h);
    }

    public final void unsetReadable(Cancellable h) {
        unsetReadHandler(h);
    }

    public void addWriteListener(WriteListener listener) {
        delegate.addWriteListener(listener);
    }

    public void removeWriteListener(WriteListener listener) {
        delegate.removeWriteListener(listener);
    }

    public boolean isConnected() {
        return delegate.isConnected();
    }

    public boolean isClosed() {
        return delegate.isClosed();
    }

    public boolean isFailed() {
        return delegate.isFailed();
    }

    /**
     * Goes through isFailed, so an override of isFailed changes this too.
     */
    public final boolean hasFailed() {
        return isFailed();
    }

    public final void addCompletionHandler(Runnable task) {
        delegate.addCompletionHandler(task);
    }

    public final void addFinalizer(Runnable task) {
        delegate.addFinalizer(task);
    }

    public void attach(SyncTSComponent component) {
        delegate.attach(component);
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    /**
     * setOption, setAttribute and invoke all go through control; setAttribute drops the result.
     */
    public final Object setOption(int option, Object value) {
        return control(option, value);
    }

    public final void setAttribute(int option, Object value) {
        control(option, value);
    }

    public final Object invoke(int command, Object argument) {
        return control(command, argument);
    }

    /**
     * Pushes out what is buffered, then ends the output.
     */
    public void close() {
        // Both steps are overridable, so data a subclass buffers in flush goes out before
        // closeOutput runs.
        flush();
        closeOutput();
    }

    public void closeWith(prirono.syncexec2.CompletionResult result) {
        delegate.closeWith(result);
    }

    public void abort(prirono.syncexec2.CompletionResult reason) {
        delegate.abort(reason);
    }
}

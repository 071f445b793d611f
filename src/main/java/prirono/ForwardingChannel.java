package prirono;

import prirono.syncexec2.DelegatingSyncComponent;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A channel that forwards its operations to another channel.
 */
public abstract class ForwardingChannel extends DelegatingSyncComponent implements Connection {

    /**
     * Target of every forwarded call except moveTo, isOpen and toString.
     */
    public final Connection delegate;

    protected ForwardingChannel(Connection delegate) {
        // Must be assigned before onPacket so the delegate sees a wrapper that already holds it.
        this.delegate = delegate;
        // Let a delegate that wants to know its wrapper register this one
        if (delegate instanceof PacketHandler3) ((PacketHandler3) delegate).onPacket(this);
    }

    protected final Connection getDelegate2() {
        return delegate;
    }

    @Override
    public final int readBuffer(DataReader b) {
        // No limit: Integer.MAX_VALUE reads as much as the delegate offers.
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
    public final int readAll(OctoBuffer buffer) {
        // Reads at most 100000 bytes in one call, not an unbounded amount.
        return read(buffer, 100000);
    }

    @Override
    public int read(OctoBuffer buffer, int max) {
        return delegate.read(buffer, max);
    }

    @Override
    public void setReadHandler(ReadHandler h) {
        delegate.setReadHandler(h);
    }

    @Override
    public void unsetReadHandler(ReadHandler h) {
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
    public Object signal(int cmd, Object param) {
        return delegate.signal(cmd, param);
    }

    /**
     * Moving is refused always; the delegate is flushed first so buffered output is not held back
     * by the failed move.
     */
    @Override
    public boolean moveTo(SyncTSComponent target, OctoBuffer headerHint, MoveCallback callback) {
        Log.log((Object) ("Attempt to move " + this + " to " + target), 5, "socksys");
        delegate.flush();
        return false;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public abstract String toString();

    @Override
    protected Operation delegateOperation() {
        return getDelegate2();
    }
}

/*
 * Base for datagram channels. Subclasses supply the actual sending, endpoint, delay, moving and
 * the encode, decode and match steps; this class keeps the output binder, a packet size taken from
 * the constructor message's priority, and one lazily made AddressedBuffer that both send methods
 * reuse.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public abstract class SocksChannelBase extends SyncListenerBase implements ConnectionContext
{
    protected Binder output;
    /**
     * The offset prepareBuffer sets as a buffer's start.
     */
    private final int packetSize;
    private AddressedBuffer buffer;

    public final void setOutput(Binder b)
    {
        this.output = b;
    }

    /**
     * Ensures that this buffer is the right size to be sent by this datagram socket.
     */
    public final void prepareBuffer(prirono.util.OctoBuffer buffer)
    {
        // An empty buffer is cleared, reserved to packetSize and given its start there.
        if (buffer.isEmpty()) {
            buffer.clear();
            buffer.reserve(this.packetSize);
            buffer.setStart((long) this.packetSize);
        } else {
            // A non-empty buffer with another start is rebuilt: its bytes are copied out, written
            // back after reserving, the start moved to packetSize and the old position restored;
            // one already starting at packetSize is left alone.
            if (buffer.getStart() != this.packetSize) {
                long pos = buffer.getPosition();
                byte[] fill = buffer.toByteArray();
                buffer.clear();
                buffer.reserve(this.packetSize);
                buffer.write(fill);
                buffer.setStart((long) this.packetSize);
                buffer.setPosition(pos);
            }
        }
    }

    public final boolean sendTo(prirono.util.OctoBuffer userData, int timeout, AbstractMessage address)
    {
        boolean sent = this.sendTo(this.getBuffer(), userData, timeout, address);
        return sent;
    }

    public final boolean send(prirono.util.OctoBuffer userData, AbstractMessage address)
    {
        // Same as sendTo with timeout 0, through the shared buffer.
        boolean sent = this.sendTo(this.getBuffer(), userData, 0, address);
        return sent;
    }

    abstract public boolean sendTo(AddressedBuffer target, prirono.util.OctoBuffer userData, int timeout, AbstractMessage address);

    public abstract AbstractMessage getEndpoint();

    public abstract int getDelay(long expectedSize);

    protected SocksChannelBase(SyncTSComponent ct, AbstractMessage message)
    {
        super(ct);
        this.packetSize = message.getPriority();
    }

    public abstract SocksChannelBase moveTo(SyncTSComponent sct, Binder remote);

    @Override
    public final String toString()
    {
        return new StringBuilder("DatagramSocket on ").append(this.getEndpoint()).toString();
    }

    public final Binder getOutput()
    {
        return this.output;
    }

    protected abstract AbstractMessage encodeBody(prirono.util.OctoBuffer source, int size, Object info);

    protected abstract int decodeLength(prirono.util.OctoBuffer source, int timeout, Object info);

    protected abstract boolean matches(AbstractMessage info, prirono.util.OctoBuffer userData, int timeout, Object rawAddress);

    protected final AddressedBuffer getBuffer()
    {
        if (this.buffer == null) {
            this.buffer = new AddressedBuffer(null);
        }
        return this.buffer;
    }

    @Override
    public ConfigNode getConfigNode()
    {
        // The config node is the address, which is the endpoint, so subclasses only define
        // getEndpoint.
        return this.getAddress();
    }

    public ConfigNode getAddress()
    {
        return this.getEndpoint();
    }
}

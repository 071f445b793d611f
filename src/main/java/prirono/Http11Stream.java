/*
 * Joins a read channel and a write channel into one HTTP/1.1 stream between a client-side
 * transport on the any address and the given server-side transport. The constructor adds each
 * channel as a child and starts it, then adds the event task wrapped by the component; onClose
 * detaches that task. Read handlers are passed on to the read channel, doClose finishes the
 * writer, and static accessors let other classes stop either side or reach the limits and origin.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * HTTP/1.1 stream socket made of a read channel and a write channel.
 */
public final class Http11Stream extends AbstractStream
{
    private final HttpAddress origin;
    private final HttpStreamTransport clientSide;
    private final HttpStreamTransport serverSide;
    private final HttpReadChannel inputReader;
    private final HttpWriteChannel outputWriter;
    private ProtocolHeader rateLimiter;
    private final prirono.syncexec2.EventTask eventHandler = new StreamEventTask(this, this);
    boolean wantsData = false;

    public Http11Stream(SyncTSComponent ct, HttpStreamTransport backPlane, 
    HttpAddress origin, int inLimit, int outLimit)
    {
        super(ct);
        // Inbound and outbound limits are kept together in one ProtocolHeader.
        this.rateLimiter = new ProtocolHeader(inLimit, outLimit);
        this.origin = origin;
        this.serverSide = backPlane;
        String peerName = "/(client)";
        HostPort2 peerAddress = HostPort2.anyAddress;
        String peerHost = "http://" + peerAddress.toString();
        HttpAddress clientAddress = new HttpAddress(peerAddress, peerName, peerHost);
        this.clientSide = new HttpStreamTransport(clientAddress);
        this.inputReader = new HttpReadChannel(this);
        this.addChild(this.inputReader);
        this.inputReader.start();
        
        this.outputWriter = new HttpWriteChannel(this, ct);
        this.addChild(this.outputWriter);
        this.outputWriter.start();
        this.addRunnable(ct.wrapTask(this.eventHandler));
    }

    public int read(prirono.util.OctoBuffer dst, int timeout)
    {
        return this.inputReader.read(dst, timeout);
    }

    /**
     * Passes dst to the write channel, not the read channel, and returns what its write returns.
     */
    public int readBufferLimited(prirono.util.DataReader dst, int timeout)
    {
        return this.outputWriter.write(dst, timeout);
    }

    @Override
    protected void doClose()
    {
        // Closing only finishes the write channel; the read channel is stopped separately through
        // stopInputOf.
        this.outputWriter.finish();
    }

    public ComponentMapper getRoot()
    {
        return this.clientSide;
    }

    public ComponentMapper getParentContext()
    {
        return this.serverSide;
    }

    public Object setOption(int commandId, Object value)
    {
        return null;
    }

    public int available()
    {
        // Always reports 0x8000, that is 32768, whatever is actually buffered.
        return 0x8000;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("HTTP/1.1 stream socket ").append(this.getRoot())
            .append(" <-> ").append(this.getParentContext()).toString();
    }

    private void stopInput()
    {
        // Both stop methods drop the channel from the children before stopping it.
        this.removeChild(this.inputReader);
        this.inputReader.stop();
    }

    private void stopOutput()
    {
        this.removeChild(this.outputWriter);
        this.outputWriter.stop();
    }

    @Override
    protected void onClose()
    {
        this.eventHandler.detach();
    }

    @Override
    public void setReadHandler(Cancellable c)
    {
        // The base class records the handler before it is attached to the read channel;
        // unsetReadHandler detaches in the same order.
        super.setReadHandler(c);
        this.inputReader.attach(c);
    }

    @Override
    public void unsetReadHandler(Cancellable c)
    {
        super.unsetReadHandler(c);
        this.inputReader.detach(c);
    }

    /**
     * The write channel can take data again: the write handler of the stream is invoked.
     */
    void proceed()
    {
        invokeInterests(false, true);
    }

    static HttpWriteChannel outputWriterOf(Http11Stream stream)
    {
        return stream.outputWriter;
    }

    static ProtocolHeader rateLimiterOf(Http11Stream stream)
    {
        return stream.rateLimiter;
    }

    static HttpAddress originOf(Http11Stream stream)
    {
        return stream.origin;
    }

    /**
     * The address the requests of the stream go to: its session address.
     */
    static HttpAddress getConnector(Http11Stream stream)
    {
        return stream.origin;
    }

    static void stopOutputOf(Http11Stream stream)
    {
        stream.stopOutput();
    }

    static void stopInputOf(Http11Stream stream)
    {
        stream.stopInput();
    }
}

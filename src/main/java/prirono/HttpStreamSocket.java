package prirono;

import prirono.syncexec2.ScheduledAction;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.ReadableBuffer;

/**
 * Stream socket that rides over HTTP 1.1, using one channel for reading and
 * one for writing.
 *
 */
public final class HttpStreamSocket extends AbstractStream {

    private final HttpStreamTransport local;
    private final HttpStreamTransport remote;
    private final HttpStream reader;
    private final Http11WriteChannel writer;
    
    private ProtocolHeader window;
    /** Set once data has been written to the socket. */
    boolean hadData = false;
    private int windowSize;


    /**
     * Constructs the stream socket and starts its reader and writer.
     *
     * @param windowSize the size of the buffer we use internally to deliver data 
     * to the receiver.
     */
    public HttpStreamSocket(SyncTSComponent component, HttpStreamTransport local,HttpStreamTransport remote, SocketSystem socket,HttpAddress addressToLoadDataFrom,ReadableBuffer bufferToWriteData,boolean copyAvailableBytesIntoBuffer,  int windowSize,int persistencyTimeoutMs) {
    super(component);
    this.local=local;
    this.remote=remote;
    this.windowSize=windowSize;
    // The window header is built from the buffer size and the persistence timeout given by the
    // caller.
    this.window=new ProtocolHeader(windowSize,persistencyTimeoutMs);
    reader = new HttpStream(this,component,socket,addressToLoadDataFrom,bufferToWriteData);
        addChild(reader);
        // Each child is added before it starts so it is tracked from its first event.
        reader.start();
        writer= new Http11WriteChannel( this, component, socket,addressToLoadDataFrom);
        addChild(writer);
        writer.start();
        // The fin waiter runs on the socket's component; once the socket is shut down its runs do
        // nothing.
        finWaiter.attach(getComponent());
    }

    /**
     * {@inheritDoc}
     */
   public int read(OctoBuffer buffer, int off) {
        return reader.read(buffer, off);
    }

    /**
     * {@inheritDoc}
     */
    public int readBufferLimited(DataReader dataAsReadable, int i) {
        return writer.writeData(dataAsReadable, i);
    }


    public ComponentMapper getParentContext() {
        return remote;
    }

    public ComponentMapper getRoot() {
        return local;
    }

    /**
     * Options are not supported; always returns null.
     */
    public Object setOption(int sndcwnd, Object lastSent) {
        return null;
    }

    public int available() {
        // Fixed size, independent of the windowSize passed to the constructor.
        return 32768;
    }

    @Override
    protected void doClose() {
        // Output shutdown only finishes the writer; the read side keeps running until its own fin.
        writer.markFinished();
    }

    @Override
    protected void onInterestChanged() {
        finWaiter.schedule();
    }

    @Override
    public void addReadListener(ReadListener listener) {
        super.addReadListener(listener);
        // Reading resumes only while a listener is registered and pauses when one is removed.
        reader.resume();
    }

    @Override
    public void removeReadListener(ReadListener listener) {
        super.removeReadListener(listener);
        reader.pause();
    }

    /**
     * Handle recevial of a fin packet.
     */
    private void onFinReceived() {
        Log.log("Fin received from " + getParentContext(), 20, "httpstream");

        // Removed as a child before closing so the close is not repeated when the socket closes.
        this.removeChild(reader);
        reader.close();
    }

    /**
     * Atomic code that must be executed after we have sent the fin packet
     */
    private void onFinSent() {
        Log.log("Fin successfully sent to " + getParentContext(), 20, "httpstream");
        // After the fin is sent the writer has nothing left to do and is detached and closed.
        removeChild(writer);
        writer.stop();

    }

    @Override
    public String toString() {
        return "HTTP stream socket " + getRoot() + " <-> " + getParentContext();
    }

    /**
     * A request of the write channel waits for data: the writer is asked for it.
     */
    void beginWait() {
        finWaiter.schedule();
    }

    static HttpStream readerOf(HttpStreamSocket socket) {
        return socket.reader;
    }

    static Http11WriteChannel writerOf(HttpStreamSocket socket) {
        return socket.writer;
    }

    static ProtocolHeader windowOf(HttpStreamSocket socket) {
        return socket.window;
    }

    static int windowSizeOf(HttpStreamSocket socket) {
        return socket.windowSize;
    }

    static void onFinSentFor(HttpStreamSocket socket) {
        socket.onFinSent();
    }

    static void onFinReceivedFor(HttpStreamSocket socket) {
        socket.onFinReceived();
    }

    /**
     * Declared last but initialized before the constructor body runs, so the constructor can bind
     * it.
     */
    private final ScheduledAction finWaiter = new DataPump(this,this);
}

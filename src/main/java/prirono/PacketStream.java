package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A stream connection carried over a packet socket: what is written goes out as packets of at
 * most one datagram's payload, and the payload of each packet received is kept until it is read.
 * The stream ends when the packet socket closes.
 */
public final class PacketStream extends ShutdownableComponent implements ConnectionContext2, SocketListener2, BufferSource {

    /** The payload of a datagram, less the packet socket's header, is the largest write. */
    private static final int DATAGRAM_PAYLOAD = 1400;

    /** The packet socket the stream runs on. */
    final ErrorSink source;

    /** The address the stream was made for. */
    final StreamAddress owner;

    /** Set when packets arrived that the reader was not yet told of. */
    boolean hasPendingData;

    /** The handler told when there is data to read; null while there is none. */
    Cancellable reader;

    /** The writer told when more may be written; null while there is none. */
    WriteListener writer;

    /** Set while the stream waits to be asked for output. */
    boolean pending;

    private final String label;
    private final OctoBuffer input = new OctoBuffer();
    private final OctoBuffer output = new OctoBuffer();
    private final InsertionOrderSet readListeners = new InsertionOrderSet(2);
    private final InsertionOrderSet closeLinks = new InsertionOrderSet(2);
    private boolean ended;
    private boolean closed;

    private PacketStream(ErrorSink source, String label, StreamAddress owner) {
        super(source.scheduler());
        this.source = source;
        this.label = label;
        this.owner = owner;
    }

    /**
     * Makes a stream of a packet socket.
     *
     * @param socket the packet socket
     * @param label the description of the socket's address
     * @param owner the address the stream is made for
     */
    static PacketStream create(ErrorSink socket, String label, StreamAddress owner) {
        PacketStream stream = new PacketStream(socket, label, owner);
        socket.setListener(stream);
        socket.register(new EndTask(stream));
        return stream;
    }

    // ---- the packet socket

    /**
     * Takes the payload of a received packet.
     */
    public boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) {
        if (this.closed) {
            return false;
        }
        this.input.writeBytes(data.readRest());
        this.hasPendingData = true;
        read(true, this.input.remaining());
        return true;
    }

    /**
     * Tells the readers of the data that arrived.
     *
     * @param pendingData whether data arrived that the readers were not told of
     * @param readable the number of bytes that can be read
     * @return true if more data arrived while the readers were told, so another round is due
     */
    boolean read(boolean pendingData, int readable) {
        if (!pendingData || readable <= 0 && !this.ended) {
            return false;
        }
        this.hasPendingData = false;
        if (this.reader != null) {
            this.reader.cancel();
        }
        Object[] listeners = this.readListeners.keys();
        for (int i = 0; i < listeners.length; i++) {
            ((Cancellable) listeners[i]).cancel();
        }
        return this.hasPendingData;
    }

    /**
     * Gives the output waiting to be sent.
     */
    public OctoBuffer buffer() {
        if (this.output.isEmpty3()) {
            this.pending = false;
            if (this.writer != null) {
                this.writer.writeReady();
            }
            return null;
        }
        int length = Math.min(this.output.remaining(), maxWriteSize());
        OctoBuffer packet = new OctoBuffer(this.output.copyOut(0, length));
        this.output.skip(length);
        return packet;
    }

    /**
     * Sends what waits in the output while the packet socket takes it.
     */
    private void sendOutput() {
        while (!this.output.isEmpty3() && this.source.isWritable()) {
            int length = Math.min(this.output.remaining(), maxWriteSize());
            OctoBuffer packet = new OctoBuffer(this.output.copyOut(0, length));
            if (!this.source.send(packet, false, null)) {
                this.pending = true;
                return;
            }
            this.output.skip(length);
        }
        this.pending = !this.output.isEmpty3();
    }

    private void onEnd() {
        this.ended = true;
        read(true, this.input.remaining());
        releaseLinks();
        complete(40001);
    }

    // ---- the component and the addresses

    public SyncTSComponent getExecutor() {
        return this.component;
    }

    public ComponentMapper getParentContext() {
        return this.owner;
    }

    public ComponentMapper getRoot() {
        return this.owner;
    }

    public Object getKey() {
        return this.source;
    }

    // ---- reading and writing

    public int write(DataReader data) {
        if (this.closed || this.ended) {
            return 0;
        }
        int count = data.remaining();
        this.output.writeBytes(data.readRest());
        sendOutput();
        return count;
    }

    public int read(OctoBuffer buffer, int maxBytes) {
        int count = Math.min(maxBytes, this.input.remaining());
        if (count == 0) {
            return this.ended ? -1 : 0;
        }
        buffer.writeBytes(this.input.copyOut(0, count));
        this.input.skip(count);
        return count;
    }

    public int readBufferLimited(OctoBuffer buffer, int maxBytes) {
        return read(buffer, maxBytes);
    }

    public int readInto(OctoBuffer buffer) {
        return read(buffer, Integer.MAX_VALUE);
    }

    public int writeInto(OctoBuffer buffer, int maxBytes) {
        return read(buffer, maxBytes);
    }

    public int maxWriteSize() {
        return DATAGRAM_PAYLOAD - this.source.headerLength();
    }

    public int readBuffer(DataReader buffer) {
        return write(buffer);
    }

    public int readBufferLimited(DataReader buffer, int maxBytes) {
        if (buffer.remaining() <= maxBytes) {
            return write(buffer);
        }
        byte[] bytes = new byte[maxBytes];
        int length = buffer.readBytesRange(bytes, 0, maxBytes);
        return write(new OctoBuffer(bytes, 0, length));
    }

    public int readBytes(byte[] dest, int destPos, int maxBytes) {
        int count = Math.min(maxBytes, this.input.remaining());
        if (count == 0) {
            return this.ended ? -1 : 0;
        }
        return this.input.readBytesRange(dest, destPos, count);
    }

    public int available() {
        return this.input.remaining();
    }

    public void flush() {
        sendOutput();
    }

    // ---- interests

    public void setReadHandler(Cancellable handler) {
        this.reader = handler;
        if (!this.input.isEmpty3()) {
            this.hasPendingData = true;
        }
    }

    public void unsetReadHandler(Cancellable handler) {
        if (this.reader == handler) {
            this.reader = null;
        }
    }

    public void setReader(Cancellable handler) {
        setReadHandler(handler);
    }

    public void pauseReading(Cancellable handler) {
        unsetReadHandler(handler);
    }

    public void resumeReading(Cancellable handler) {
        setReadHandler(handler);
    }

    public void pauseWriting(StreamLink handler) {
        this.closeLinks.remove(handler);
    }

    public void resumeWriting(StreamLink handler) {
        if (this.output.isEmpty3()) {
            handler.release();
        }
    }

    public void addReadListener(ReadListener listener) {
        addReadListener((Cancellable) listener);
    }

    public void removeReadListener(ReadListener listener) {
        removeReadListener((Cancellable) listener);
    }

    public void addReadListener(Cancellable listener) {
        this.readListeners.add(listener);
    }

    public void removeReadListener(Cancellable listener) {
        this.readListeners.remove(listener);
    }

    public void unsetReadable(Cancellable listener) {
        removeReadListener(listener);
    }

    public void addListener(Cancellable listener) {
        addReadListener(listener);
    }

    public void removeListener(Cancellable listener) {
        removeReadListener(listener);
    }

    public boolean hasReadHandler() {
        return this.reader != null || !this.readListeners.isEmpty();
    }

    public void addWriteListener(WriteListener listener) {
        this.writer = listener;
        if (this.output.isEmpty3()) {
            listener.writeReady();
        }
    }

    public void removeWriteListener(WriteListener listener) {
        if (this.writer == listener) {
            this.writer = null;
        }
    }

    public void addListener(StreamLink link) {
        this.closeLinks.add(link);
    }

    public void removeListener(StreamLink link) {
        this.closeLinks.remove(link);
    }

    // ---- state

    public boolean isOpen() {
        return !this.closed && !this.ended;
    }

    public boolean isConnected() {
        return isOpen();
    }

    public boolean isClosed() {
        return this.closed || this.ended;
    }

    public boolean isFailed() {
        return isShutdown() && !isSuccessful();
    }

    public boolean hasFailed() {
        return isFailed();
    }

    public void addCompletionHandler(Runnable task) {
        addRunnable(task);
    }

    public void addFinalizer(Runnable task) {
        addRunnable(task);
    }

    public void attach(SyncTSComponent component) {
        component.addRunnable(new CloseTask(this));
    }

    /**
     * The stream cannot move to another component: the attempt is logged, the stream is closed and
     * false is returned.
     */
    public boolean moveTo(SyncTSComponent target, OctoBuffer data, PacketHandler handler) {
        Log.log("Attempt to move " + this + " to " + target, 5, "socksys");
        close();
        return false;
    }

    public boolean canMove() {
        return false;
    }

    // ---- options

    public Object setOption(int option, Object value) {
        return this.source.configure(option, value);
    }

    public void setAttribute(int option, Object value) {
        setOption(option, value);
    }

    public Object control(int command, Object argument) {
        return this.source.configure(command, argument);
    }

    public Object invoke(int command, Object argument) {
        return control(command, argument);
    }

    // ---- closing

    public void closeOutput() {
        sendOutput();
    }

    public void close() {
        if (this.closed) {
            return;
        }
        sendOutput();
        this.closed = true;
        this.source.removeListener(this);
        this.source.fail("stream closed");
        releaseLinks();
        complete(40001);
    }

    public void closeWith(CompletionResult result) {
        close();
        finish(result);
    }

    public void abort(CompletionResult reason) {
        this.output.clear();
        this.closed = true;
        this.source.removeListener(this);
        this.source.error("stream aborted: " + reason);
        releaseLinks();
        finish(reason);
    }

    private void releaseLinks() {
        Object[] links = this.closeLinks.keys();
        for (int i = 0; i < links.length; i++) {
            this.closeLinks.remove(links[i]);
            ((StreamLink) links[i]).release();
        }
    }

    @Override
    public String toString() {
        return "PacketStream " + this.label;
    }

    /**
     * Run when the packet socket closes: the stream ends.
     */
    static final class EndTask implements Runnable {

        private final PacketStream stream;

        EndTask(PacketStream stream) {
            this.stream = stream;
        }

        public void run() {
            this.stream.onEnd();
        }
    }

    /**
     * Run when the component the stream was attached to shuts down: the stream closes.
     */
    static final class CloseTask implements DisposableRunnable {

        private final PacketStream stream;

        CloseTask(PacketStream stream) {
            this.stream = stream;
        }

        public void run() {
            this.stream.close();
        }
    }
}

package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.OctoBuffer;

/**
 * One HTTP request on a connection: the request header is written when started, the response
 * header is read from the connection, and the callback runs once it has arrived. The bytes after
 * the header are the body, which this stream hands out to its reader. The request ends with
 * 40001 when the connection ends after the response, or fails when it ends before.
 */
public class StreamComponent extends TimedOperation implements ByteStream, WriteListener {

    /** The largest response header accepted. */
    private static final int MAX_HEADER = 64 * 1024;

    /** Arguments of the loader that reads the response. */
    public Object[] args;

    /** The connection policy of the loader. */
    public ConnectionPolicy state;

    /** Runs once the response header has arrived. */
    public Runnable callback;

    /** The address the request goes to. */
    final HttpAddress streamType;

    private ConnectionContext2 connection;
    private final HttpRequestHeader request;
    /** The request header bytes the connection has not taken yet. */
    private OctoBuffer requestBytes;
    private final OctoBuffer input = new OctoBuffer();
    private final CircularArrayList readListeners = new CircularArrayList();
    private final Cancellable readTask = new ReadTask(this);
    private HttpResponseHeader response;
    private boolean ended = false;

    public StreamComponent(SyncTSComponent component, HttpAddress address, ConnectionContext2 connection, HttpRequestHeader request) {
        super(component);
        this.streamType = address;
        this.connection = connection;
        this.request = request;
    }

    @Override
    protected void doStart() {
        if (connection == null) { connect(); return; }
        requestBytes = request.toBytes();
        if (connection.write(requestBytes) < 0) {
            complete(40102);
            return;
        }
        if (requestBytes.remaining() > 0) connection.addWriteListener(this);
        connection.setReader(readTask);
    }

    /**
     * Writes the rest of the request header once the connection takes more.
     */
    public final void writeReady() {
        if (isShutdown() || requestBytes.remaining() == 0) return;
        if (connection.write(requestBytes) < 0) {
            complete(40102);
            return;
        }
        if (requestBytes.remaining() > 0) connection.addWriteListener(this);
        else connection.removeWriteListener(this);
    }

    /**
     * Fails the request unless it ends within the given time.
     */
    public final void setTimeout(int milliSeconds) {
        scheduleTimeout(milliSeconds);
    }

    /**
     * Runs the task once the request has ended.
     */
    public final boolean addListener(Runnable task) {
        return addRunnable(task);
    }

    /**
     * The response header, or null until it has arrived.
     */
    public final HttpResponseHeader getResponseHeader() {
        return response;
    }

    /**
     * The length of the body the response announces, or -1 if unknown.
     */
    public final long getLength() {
        if (response == null) return -1;
        return response.getContentLength(request.getMethod());
    }

    public final String getUrlText() {
        return streamType + request.getFile();
    }

    public final String describe(String prefix) {
        return prefix + "HTTP " + request.getMethod() + " " + getUrlText()
            + (response != null ? " -> " + response.getStatusCode() : "");
    }

    // ByteStream: the body

    public final int read(OctoBuffer buffer, int maxBytes) {
        if (response == null) return ended ? -1 : 0;
        final int n = Math.min(maxBytes, input.remaining());
        if (n == 0) return ended ? -1 : 0;
        final byte[] bytes = new byte[n];
        input.readBytesRange(bytes, 0, n);
        buffer.writeBytesRange(bytes, 0, n);
        return n;
    }

    public final int readBufferLimited(OctoBuffer buffer, int maxBytes) {
        return read(buffer, maxBytes);
    }

    public final boolean hasReadHandler() {
        return !readListeners.isEmpty();
    }

    public final void addListener(Cancellable listener) {
        addReadListener(listener);
    }

    public final void removeListener(Cancellable listener) {
        removeReadListener(listener);
    }

    public final void addReadListener(Cancellable listener) {
        if (!readListeners.containsKey(listener)) readListeners.add(listener);
    }

    public final void removeReadListener(Cancellable listener) {
        readListeners.remove(listener);
    }

    public final void unsetReadable(Cancellable listener) {
        removeReadListener(listener);
    }

    /**
     * Takes what the connection has: the header first, then body bytes for the readers.
     */
    private void onReadable() {
        if (isShutdown()) return;
        final int got = connection.readInto(input);
        if (got < 0) {
            ended = true;
            if (response == null) {
                Log.log("Connection ended before the response to " + getUrlText(), 12, "httpstream");
                complete(40103);
            } else {
                notifyReaders();
                complete(40001);
            }
            return;
        }
        if (response == null && !parseHeader()) return;
        if (input.remaining() > 0) notifyReaders();
    }

    /**
     * Parses the response header once it is complete; false while it is not.
     */
    private boolean parseHeader() {
        final int length = input.remaining();
        int end = -1;
        for (int i = 3; i < length; i++) {
            if (input.getByte(i - 3) == '\r' && input.getByte(i - 2) == '\n'
                && input.getByte(i - 1) == '\r' && input.getByte(i) == '\n') {
                end = i + 1;
                break;
            }
        }
        if (end < 0) {
            if (length > MAX_HEADER) complete(40133);
            return false;
        }
        final byte[] header = new byte[end];
        input.readBytesRange(header, 0, end);
        try {
            response = new HttpResponseHeader(header);
        } catch (ParseError e) {
            Log.log("Bad response to " + getUrlText() + ": " + e.getMessage(), 12, "httpstream");
            complete(40102);
            return false;
        }
        if (callback != null) callback.run();
        return true;
    }

    private void notifyReaders() {
        final Object[] listeners = readListeners.keys();
        for (int i = 0; i < listeners.length; i++) ((Cancellable) listeners[i]).cancel();
    }

    @Override
    public String toString() {
        return describe("");
    }

    static void readable(StreamComponent stream) {
        stream.onReadable();
    }

    /** Runs when the connection has data. */
    static final class ReadTask implements Cancellable {
        private final StreamComponent stream;

        ReadTask(StreamComponent stream) {
            this.stream = stream;
        }

        public void cancel() {
            readable(stream);
        }
    }

    // ---- a request that makes its own connection

    /** The socket system and options a request made without a connection connects with. */
    private SocketSystem system;
    private ConnectOptions options;

    /**
     * A request that connects to its address when started, sends itself once connected, and
     * closes the connection when it ends.
     */
    public StreamComponent(SyncTSComponent component, SocketSystem system, HttpAddress address, ConnectOptions options, HttpRequestHeader request) {
        this(component, address, null, request);
        this.system = system;
        this.options = options;
    }

    private void connect() {
        final DigestAuthConnection connecting = streamType.connect(system, options, request);
        attachChild(connecting);
        connecting.setOnResult(new ConnectedTask(this, connecting));
    }

    /**
     * The connect of a request that makes its own connection has ended.
     */
    static void connected(StreamComponent stream, DigestAuthConnection connecting) {
        final ConnectionContext2 c = connecting.getHandler();
        if (stream.isShutdown()) {
            if (c != null) c.close();
            return;
        }
        if (c == null || !connecting.isSuccessful()) {
            stream.shutdownWithStatusOf(connecting, "connect");
            return;
        }
        stream.connection = c;
        stream.addCleanup(prirono.util.RunnableFactory.closeTask(c));
        stream.doStart();
    }

    /** Runs when the connect of the request has ended. */
    static final class ConnectedTask implements Runnable {
        private final StreamComponent stream;
        private final DigestAuthConnection connecting;

        ConnectedTask(StreamComponent stream, DigestAuthConnection connecting) {
            this.stream = stream;
            this.connecting = connecting;
        }

        public void run() {
            connected(stream, connecting);
        }
    }
}

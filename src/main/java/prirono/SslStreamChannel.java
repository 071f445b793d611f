package prirono;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * An SSL stream over an inner connection whose handshake is done: data written to it is
 * encrypted by the SSL engine and written to the inner connection, and data read from the inner
 * connection is decrypted and kept until it is read. Readers are told when decrypted data is
 * there, writers when the encrypted output has gone out.
 */
public final class SslStreamChannel extends ShutdownableComponent implements ConnectionContext2, ReadListener, WriteListener {

    /** At most this many decrypted bytes are kept before the inner connection is no longer read. */
    private static final int MAX_PENDING = 65536;

    /** The SSL engine of the stream and the state of its record processing. */
    final Engine engine;

    /** The decrypted input and the encrypted output waiting to go out. */
    final BufferState bufferState;

    private final ConnectionContext2 inner;
    private final ReadDispatch handler;
    private final String logPrefix;

    private Cancellable readHandler;
    private final InsertionOrderSet readListeners = new InsertionOrderSet(2);
    private final InsertionOrderSet writeListeners = new InsertionOrderSet(2);
    private final InsertionOrderSet writeLinks = new InsertionOrderSet(2);
    private final InsertionOrderSet closeLinks = new InsertionOrderSet(2);

    /** Set once the stream was closed by us; nothing is written after that. */
    private boolean finished;

    /**
     * A stream on a connection whose handshake the core has done.
     *
     * @param core the SSL core that ran the handshake
     * @param inner the connection
     * @param logPrefix the prefix of the log messages of the stream
     */
    SslStreamChannel(SslCore core, ConnectionContext2 inner, String logPrefix) {
        super(inner.getComponent());
        this.engine = new Engine(core.engine);
        this.bufferState = new BufferState(this);
        this.inner = inner;
        this.handler = new ReadDispatch(this);
        this.logPrefix = logPrefix == null ? "" : logPrefix;
        inner.addReadListener(this);
    }

    /**
     * A stream that goes on with the SSL session of another one over a new connection, as after
     * the connection was moved; what the other stream had buffered stays with it.
     *
     * @param parent the stream whose SSL session is taken over
     * @param inner the new connection
     * @param logPrefix the prefix of the log messages, or null for that of the parent
     */
    SslStreamChannel(SslStreamChannel parent, ConnectionContext2 inner, String logPrefix) {
        super(inner.getComponent());
        this.engine = new Engine(parent.engine.sslEngine);
        this.bufferState = new BufferState(this);
        this.inner = inner;
        this.handler = new ReadDispatch(this);
        this.logPrefix = logPrefix == null ? parent.logPrefix : logPrefix;
        inner.addReadListener(this);
    }

    // ---- the inner connection

    /**
     * Called when the inner connection has data: it is decrypted, and readers are told.
     */
    public void cancel() {
        pullInput();
        if (this.bufferState.plain.remaining() > 0 || this.engine.sslEngine.isInboundDone()) {
            notifyReaders();
        }
    }

    /**
     * Called when the inner connection can take more: the encrypted output goes on.
     */
    public void writeReady() {
        this.bufferState.drain();
    }

    /**
     * Reads what the inner connection has and decrypts it, while there is room.
     */
    private void pullInput() {
        while (this.bufferState.hasSpace() && !this.engine.sslEngine.isInboundDone()) {
            int n = this.inner.read(this.bufferState.net, 32768);
            if (n == -1) {
                this.inner.removeReadListener(this);
                try {
                    this.engine.sslEngine.closeInbound();
                } catch (SSLException e) {
                    Log.log(this.logPrefix + "Connection closed without close_notify: " + e.getMessage(), 15, "SSLStream");
                }
                return;
            }
            if (!unwrap() || n == 0) {
                return;
            }
        }
    }

    /**
     * Decrypts the whole records that were read.
     *
     * @return true if a record was decrypted
     */
    private boolean unwrap() {
        boolean progress = false;
        while (!this.bufferState.net.isEmpty3()) {
            byte[] raw = this.bufferState.net.copyOut(0, this.bufferState.net.remaining());
            ByteBuffer src = ByteBuffer.wrap(raw);
            ByteBuffer dst = ByteBuffer.allocate(this.engine.sslEngine.getSession().getApplicationBufferSize());
            SSLEngineResult result;
            try {
                result = this.engine.sslEngine.unwrap(src, dst);
            } catch (SSLException e) {
                fail(e);
                return false;
            }
            this.bufferState.net.skip(src.position());
            dst.flip();
            if (dst.hasRemaining()) {
                this.bufferState.plain.writeBytesRange(dst.array(), 0, dst.remaining());
            }
            this.engine.update(result);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                this.engine.stalled = true;
                break;
            }
            this.engine.stalled = false;
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                break;
            }
            progress = true;
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                wrap(new byte[0], 0, 0);
            }
        }
        return progress;
    }

    /**
     * Encrypts the bytes into the output and sends it.
     */
    private boolean wrap(byte[] data, int offset, int length) {
        ByteBuffer src = ByteBuffer.wrap(data, offset, length);
        ByteBuffer dst = ByteBuffer.allocate(this.engine.sslEngine.getSession().getPacketBufferSize());
        do {
            SSLEngineResult result;
            try {
                result = this.engine.sslEngine.wrap(src, dst);
            } catch (SSLException e) {
                fail(e);
                return false;
            }
            this.engine.update(result);
            dst.flip();
            this.bufferState.out.writeBytesRange(dst.array(), 0, dst.remaining());
            dst.clear();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                break;
            }
        } while (src.hasRemaining());
        this.bufferState.drain();
        return true;
    }

    private void fail(SSLException e) {
        Log.log(e, this.logPrefix + "SSL failure on " + this, 12, "SSLStream");
        this.finished = true;
        this.inner.close();
        failWithStatus(40102);
    }

    private void notifyReaders() {
        if (this.engine.paused) {
            return;
        }
        if (this.readHandler != null) {
            this.readHandler.cancel();
        }
        Object[] listeners = this.readListeners.keys();
        for (int i = 0; i < listeners.length; i++) {
            ((Cancellable) listeners[i]).cancel();
        }
    }

    /**
     * Tells the writers that the output is out and more may be written.
     */
    private void notifyWriters() {
        Object[] listeners = this.writeListeners.keys();
        for (int i = 0; i < listeners.length; i++) {
            ((WriteListener) listeners[i]).writeReady();
        }
        Object[] links = this.writeLinks.keys();
        for (int i = 0; i < links.length; i++) {
            ((StreamLink) links[i]).release();
        }
    }

    // ---- the component and the addresses

    public SyncTSComponent getExecutor() {
        return this.component;
    }

    public ComponentMapper getParentContext() {
        return this.inner.getParentContext();
    }

    public ComponentMapper getRoot() {
        return this.inner.getRoot();
    }

    public Object getKey() {
        return this.inner.getKey();
    }

    // ---- reading and writing

    public int write(DataReader data) {
        if (this.finished || isClosed()) {
            return 0;
        }
        int total = 0;
        int chunk = maxWriteSize();
        // A new record is only made once the previous ones have gone out.
        while (!data.isEmpty3() && this.bufferState.out.isEmpty3()) {
            int length = Math.min(chunk, data.remaining());
            byte[] bytes = new byte[length];
            length = data.readBytesRange(bytes, 0, length);
            if (length <= 0 || !wrap(bytes, 0, length)) {
                break;
            }
            total += length;
        }
        return total;
    }

    public int read(OctoBuffer buffer, int maxBytes) {
        if (this.bufferState.plain.isEmpty3()) {
            pullInput();
        }
        int count = Math.min(maxBytes, this.bufferState.plain.remaining());
        if (count == 0) {
            return this.engine.sslEngine.isInboundDone() ? -1 : 0;
        }
        buffer.writeBytes(this.bufferState.plain.copyOut(0, count));
        this.bufferState.plain.skip(count);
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
        return this.engine.sslEngine.getSession().getApplicationBufferSize();
    }

    public int readBuffer(DataReader buffer) {
        return write(buffer);
    }

    public int readBufferLimited(DataReader buffer, int maxBytes) {
        if (buffer.remaining() <= maxBytes) {
            return write(buffer);
        }
        if (this.finished || isClosed() || !this.bufferState.out.isEmpty3()) {
            return 0;
        }
        int length = Math.min(maxBytes, maxWriteSize());
        byte[] bytes = new byte[length];
        length = buffer.readBytesRange(bytes, 0, length);
        return write(new OctoBuffer(bytes, 0, length));
    }

    public int readBytes(byte[] dest, int destPos, int maxBytes) {
        OctoBuffer target = new OctoBuffer(maxBytes);
        int n = read(target, maxBytes);
        if (n > 0) {
            target.readBytesRange(dest, destPos, n);
        }
        return n;
    }

    public int available() {
        return this.bufferState.plain.remaining();
    }

    public void flush() {
        this.bufferState.drain();
        this.inner.flush();
    }

    // ---- interests

    public void setReadHandler(Cancellable handler) {
        this.readHandler = handler;
        this.handler.activate();
    }

    public void unsetReadHandler(Cancellable handler) {
        if (this.readHandler == handler) {
            this.readHandler = null;
            this.handler.deactivate();
        }
    }

    public void setReader(Cancellable handler) {
        setReadHandler(handler);
    }

    public void pauseReading(Cancellable handler) {
        this.engine.paused = true;
    }

    public void resumeReading(Cancellable handler) {
        this.engine.paused = false;
        this.handler.activate();
    }

    public void pauseWriting(StreamLink handler) {
        this.writeLinks.remove(handler);
    }

    public void resumeWriting(StreamLink handler) {
        this.writeLinks.add(handler);
        if (this.bufferState.out.isEmpty3()) {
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
        this.handler.activate();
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
        return this.readHandler != null || !this.readListeners.isEmpty();
    }

    public void addWriteListener(WriteListener listener) {
        this.writeListeners.add(listener);
        if (this.bufferState.out.isEmpty3()) {
            listener.writeReady();
        }
    }

    public void removeWriteListener(WriteListener listener) {
        this.writeListeners.remove(listener);
    }

    public void addListener(StreamLink link) {
        this.closeLinks.add(link);
    }

    public void removeListener(StreamLink link) {
        this.closeLinks.remove(link);
    }

    // ---- state

    public boolean isOpen() {
        return !this.finished && this.inner.isOpen();
    }

    public boolean isConnected() {
        return !this.finished && this.inner.isConnected();
    }

    public boolean isClosed() {
        return this.finished || this.inner.isClosed();
    }

    public boolean isFailed() {
        return this.inner.isFailed();
    }

    public boolean hasFailed() {
        return isFailed();
    }

    public void addCompletionHandler(Runnable task) {
        addRunnable(task);
    }

    public void addFinalizer(Runnable task) {
        this.inner.addFinalizer(task);
    }

    public void attach(SyncTSComponent component) {
        this.inner.attach(component);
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
        return this.inner.setOption(option, value);
    }

    public void setAttribute(int option, Object value) {
        setOption(option, value);
    }

    public Object control(int command, Object argument) {
        return this.inner.control(command, argument);
    }

    public Object invoke(int command, Object argument) {
        return control(command, argument);
    }

    // ---- closing

    /**
     * Ends the output with the SSL close_notify; the connection closes once it went out.
     */
    public void closeOutput() {
        if (this.finished) {
            return;
        }
        this.engine.sslEngine.closeOutbound();
        wrap(new byte[0], 0, 0);
        this.finished = true;
    }

    public void close() {
        closeOutput();
        this.inner.close();
        releaseLinks();
        complete(40001);
    }

    public void closeWith(CompletionResult result) {
        closeOutput();
        this.inner.closeWith(result);
        releaseLinks();
        finish(result);
    }

    public void abort(CompletionResult reason) {
        this.finished = true;
        this.inner.abort(reason);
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
        return this.logPrefix + "SSL stream over " + this.inner;
    }

    static boolean isFinished(SslStreamChannel channel) {
        return channel.finished;
    }

    static BufferState getPending(SslStreamChannel channel) {
        return channel.bufferState;
    }

    static boolean isInboundDone(SslStreamChannel channel) {
        return channel.engine.sslEngine.isInboundDone();
    }

    static ConnectionContext2 getInner(SslStreamChannel channel) {
        return channel.inner;
    }

    static ReadDispatch getHandler(SslStreamChannel channel) {
        return channel.handler;
    }

    /**
     * The SSL engine of a stream with the state of its record processing.
     */
    static final class Engine {

        final SSLEngine sslEngine;

        /** Set while the last unwrap needed more bytes than were read. */
        boolean stalled;

        /** Set while reading is paused by the user. */
        boolean paused;

        private SSLEngineResult.HandshakeStatus handshake = SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;

        Engine(SSLEngine sslEngine) {
            this.sslEngine = sslEngine;
        }

        /**
         * Runs the tasks the engine hands out and records its handshake status.
         */
        void update(SSLEngineResult result) {
            SSLEngineResult.HandshakeStatus status = result.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = this.sslEngine.getDelegatedTask()) != null) {
                    task.run();
                }
                status = this.sslEngine.getHandshakeStatus();
            }
            this.handshake = status;
        }

        /**
         * @return 0 while no handshake runs, 1 while the engine renegotiates
         */
        int getHandshakeState() {
            return this.handshake == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                    || this.handshake == SSLEngineResult.HandshakeStatus.FINISHED ? 0 : 1;
        }

        boolean isReadStalled() {
            return this.stalled;
        }

        boolean isReadPaused() {
            return this.paused;
        }
    }

    /**
     * The buffers of a stream: the encrypted bytes read and not yet decrypted, the decrypted bytes
     * not yet read, and the encrypted output not yet written.
     */
    static final class BufferState {

        private final SslStreamChannel owner;
        final OctoBuffer net = new OctoBuffer();
        final OctoBuffer plain = new OctoBuffer();
        final OctoBuffer out = new OctoBuffer();

        BufferState(SslStreamChannel owner) {
            this.owner = owner;
        }

        /**
         * Forgets what was buffered.
         */
        void reset() {
            this.net.clear();
            this.plain.clear();
            this.out.clear();
        }

        /**
         * Writes the waiting output to the inner connection; the writers are told once all went
         * out.
         */
        void drain() {
            if (!this.out.isEmpty3()) {
                this.owner.inner.write(this.out);
            }
            if (this.out.isEmpty3()) {
                this.owner.inner.removeWriteListener(this.owner);
                this.owner.notifyWriters();
            } else {
                this.owner.inner.addWriteListener(this.owner);
            }
        }

        /**
         * @return true while more decrypted data may be kept
         */
        boolean hasSpace() {
            return this.plain.remaining() < MAX_PENDING;
        }
    }

    /**
     * Hands decrypted data that is already buffered to the readers on the stream's component,
     * as the inner connection will not say it is readable for it.
     */
    static final class ReadDispatch implements Runnable {

        private final SslStreamChannel owner;
        private boolean active;

        ReadDispatch(SslStreamChannel owner) {
            this.owner = owner;
        }

        void activate() {
            if (this.active) {
                return;
            }
            this.active = true;
            this.owner.component.post(this);
        }

        void deactivate() {
            this.active = false;
        }

        public void run() {
            if (!this.active) {
                return;
            }
            this.active = false;
            if (this.owner.bufferState.plain.remaining() > 0) {
                this.owner.notifyReaders();
            }
        }
    }
}

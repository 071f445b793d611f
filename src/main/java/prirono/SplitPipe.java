package prirono;

import prirono.util.ContextException;
import prirono.util.OctoBuffer;

/**
 * One connection of a SplitSocket. The socket's data goes over its pipes as framed messages, each
 * a type byte and a 2-byte length followed by that many bytes: data blocks (a sequence number and
 * the block), acknowledgements, window grants of the balancer, the port and cookie the responder
 * listens with for further pipes, and the close of the pipe.
 */
public final class SplitPipe implements ReadListener, WriteListener {

    static final int DATA = 1;
    static final int ACK = 2;
    static final int WINDOW = 3;
    static final int PORT = 4;
    static final int CLOSE = 5;

    /** The socket this pipe carries data for. */
    final SplitSocket owner;

    /** The balancer of the socket; null on the passive side, which never balances. */
    final SplitBalancer parent;

    /** The route the connection was made over. */
    final RouteAttempt attempt;

    /** The sequence number of the connection among those of its socket; 0 for the first. */
    final int channelId;

    /** The connection the pipe runs on. */
    final ConnectionContext2 pipe;

    /** The connection the control messages go over; the same as pipe. */
    final ConnectionContext2 link;

    /** The balancer connection that carries data over the pipe now, or null while it is unused. */
    SplitConnection stream;

    /** The balancer connection registered as the pipe's listener, or null. */
    SplitConnection listener;

    /** Rate and byte counters of received data, made by the first SplitConnection with stats. */
    ThrottleControl sendFirst;
    ThrottleControl sendLast;

    /** When the pipe was last left by its balancer connection; -1 while it was never used. */
    long lastUsed = -1;

    /** When the last balancer connection on the pipe stopped. */
    long lastTime;

    /** The load of the pipe: bytes waiting to be written plus those just handed to it. */
    long lastActive;

    /** Set once the pipe is being closed. */
    boolean closing;

    /** Set once the peer has closed its side. */
    boolean closedByPeer;

    private final OctoBuffer input;
    private final OctoBuffer output = new OctoBuffer();
    private boolean started;

    /**
     * @param owner the socket
     * @param attempt the route of the connection
     * @param channelId the sequence number of the connection
     * @param rest the bytes already read from the connection after its greeting
     * @param connection the connection
     */
    SplitPipe(SplitSocket owner, RouteAttempt attempt, int channelId, OctoBuffer rest, ConnectionContext2 connection) {
        this.owner = owner;
        this.parent = owner.balancer;
        this.attempt = attempt;
        this.channelId = channelId;
        this.pipe = connection;
        this.link = connection;
        this.input = rest == null ? new OctoBuffer() : rest;
    }

    /**
     * Starts reading: the bytes that came with the greeting are taken first.
     */
    void start() {
        if (this.started) {
            return;
        }
        this.started = true;
        processInput();
        this.pipe.addReadListener(this);
    }

    /**
     * Called when the connection has data to read.
     */
    public void cancel() {
        int n = this.pipe.read(this.input, 65536);
        if (n == -1) {
            this.pipe.removeReadListener(this);
            if (!this.closing) {
                Log.log("Connection of " + this + " ended", 15, "split3");
            }
            this.closedByPeer = true;
            this.closing = true;
            return;
        }
        processInput();
    }

    /**
     * Called when the connection can take more bytes.
     */
    public void writeReady() {
        if (!this.output.isEmpty()) {
            this.pipe.write(this.output);
        }
        if (this.output.isEmpty()) {
            this.pipe.removeWriteListener(this);
            if (this.closing && !this.pipe.isClosed()) {
                this.pipe.close();
            }
        }
        this.lastActive = this.output.remaining();
    }

    private void processInput() {
        // A frame is taken only once all of it is there.
        while (this.input.remaining() >= 3) {
            int type = this.input.getUnsignedByte(0);
            int length = this.input.getUnsignedShort(1);
            if (this.input.remaining() < 3 + length) {
                return;
            }
            this.input.skip(3);
            OctoBuffer body = this.input.readChunk(length);
            try {
                handleMessage(type, body);
            } catch (ContextException e) {
                Log.log(e, "Bad message of type " + type + " on " + this, 10, "split3");
                shutdown("Bad message from peer");
                return;
            }
        }
    }

    private void handleMessage(int type, OctoBuffer body) throws ContextException {
        switch (type) {
        case DATA:
            this.owner.onBlock(body.readInt(), body);
            break;
        case ACK:
            this.owner.updateAckedUpTo(body.readInt(), this);
            break;
        case WINDOW: {
            int window = body.readInt();
            int index = body.readInt();
            if (this.parent != null) {
                this.parent.updateWindow(window, index);
            }
            break;
        }
        case PORT: {
            int port = body.readUnsignedShort();
            byte[] cookie = body.readRest();
            Log.log("Peer of " + this + " takes further connections on port " + port, 15, "split3");
            if (this.parent != null) {
                this.parent.nonceBytes = cookie;
            }
            break;
        }
        case CLOSE:
            this.closedByPeer = true;
            this.closing = true;
            if (this.listener == null) {
                shutdown("Closed by peer");
            }
            break;
        default:
            Log.log("Ignoring message of type " + type + " on " + this, 10, "split3");
            break;
        }
    }

    private void writeMessage(int type, OctoBuffer body) {
        this.output.writeByte(type);
        this.output.writeShort(body.remaining());
        this.output.writeBytes(body.readRest());
        flushIfNeeded(false);
    }

    /**
     * Counts bytes about to be handed to the socket's pipes into this pipe's load.
     */
    void bufferRef(int bytesWritten) {
        this.lastActive = this.output.remaining() + bytesWritten;
    }

    /**
     * Writes what is waiting; with force the connection is flushed as well.
     */
    void flushIfNeeded(boolean force) {
        if (this.pipe.isClosed()) {
            return;
        }
        if (!this.output.isEmpty()) {
            this.pipe.write(this.output);
            if (!this.output.isEmpty()) {
                this.pipe.addWriteListener(this);
            }
        }
        if (force) {
            this.pipe.flush();
        }
    }

    boolean isWriteEmpty() {
        return this.output.isEmpty();
    }

    /**
     * Sends the port the responder listens on for further pipes and the cookie they must show.
     */
    void writeBytes(int port, byte[] cookie) {
        OctoBuffer body = new OctoBuffer(2 + cookie.length);
        body.writeShort(port);
        body.writeBytes(cookie);
        writeMessage(PORT, body);
    }

    /**
     * Grants the peer a window for the stream with the given index.
     */
    void sendWindow(int window, int streamIndex) {
        OctoBuffer body = new OctoBuffer(8);
        body.writeInt(window);
        body.writeInt(streamIndex);
        writeMessage(WINDOW, body);
    }

    /**
     * Tells the peer that no more data comes over this pipe; the connection closes once what is
     * waiting is written.
     */
    void writeClose() {
        if (this.closing && !this.closedByPeer) {
            return;
        }
        this.closing = true;
        writeMessage(CLOSE, new OctoBuffer(0));
        if (this.output.isEmpty() && !this.pipe.isClosed()) {
            this.pipe.close();
        }
    }

    /**
     * Closes the pipe, telling the peer.
     */
    void close(String reason) {
        Log.log("Closing " + this + ": " + reason, 15, "split3");
        writeClose();
    }

    /**
     * Closes the connection at once.
     */
    void shutdown(String reason) {
        Log.log("Shutting down " + this + ": " + reason, 15, "split3");
        this.closing = true;
        this.pipe.removeReadListener(this);
        this.pipe.close();
    }

    @Override
    public String toString() {
        return "SplitPipe " + this.channelId + " of " + this.owner + " via " + this.attempt;
    }
}

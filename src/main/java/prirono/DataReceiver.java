package prirono;

/**
 * The receiving half of a TcpLikeConnection. The peer's SYN fixes the first sequence; data
 * packets from then on go into a DataReceiverBuffer, which hands them to the user in order.
 * Every packet sent back carries the receive state: the cumulative ack (next expected sequence),
 * the highest sequence seen, the first sequence not accepted, a request for the first missing
 * packet when a gap opened, the echo (ping) of the peer's last round-trip probe and, set by the
 * flow control, the running extraCounter. Before the SYN these fields are -1.
 */
public final class DataReceiver {

    private final Settings settings;
    private final ConnectionSettings params;
    private final TcpLikeConnection connection;
    private final StreamHandler congestion;

    private DataReceiverBuffer buffer;
    /** Highest sequence received, or -1. */
    private long maxSeen = -1;
    /** Packets received since the last ack sent. */
    private int ackPending;
    /** A SYN, FIN or duplicate that must be answered at once. */
    private boolean urgent;
    /** First missing sequence already asked for, or -1. */
    private long requested = -1;
    /** A request to put into the next packet, or -1. */
    private long requestPending = -1;
    /** Last probe id the peer sent. */
    private byte lastPong;
    /** Set once the user has read the FIN. */
    private boolean finRead;

    DataReceiver(Settings settings, ConnectionSettings params, TcpLikeConnection connection, StreamHandler congestion) {
        this.settings = settings;
        this.params = params;
        this.connection = connection;
        this.congestion = congestion;
    }

    /**
     * Takes a packet from the peer.
     *
     * @return 10000 to go on, otherwise the code to abort the connection with
     */
    int processPacket(Packet packet) {
        if (packet.pong != 0) {
            lastPong = packet.pong;
        }
        if (packet.syn && buffer == null) {
            buffer = new DataReceiverBuffer(settings.name, packet.sequence, settings, params);
            urgent = true;
        }
        congestion.onData(packet, packet.sequence, packet.retransmit);
        if (!packet.hasData) {
            return 10000;
        }
        if (buffer == null) {
            // Data before the SYN is dropped; the peer sends it again.
            if (settings.debug) {
                Log.log(settings.name + ": drops " + packet.sequence + " received before the SYN", 15, "rpack");
            }
            return 10000;
        }
        if (packet.sequence >= buffer.getLimit()) {
            Log.log(settings.name + ": packet " + packet.sequence + " beyond the window ending at " + buffer.getLimit(), 15, "rpack");
            urgent = true;
            return 10000;
        }
        final int result = buffer.accept(packet);
        if (result == 40120) {
            return result;
        }
        if (result == -1 || packet.fin) {
            // A duplicate means our ack got lost; a FIN is acknowledged at once.
            urgent = true;
        }
        if (packet.sequence > maxSeen) {
            maxSeen = packet.sequence;
        }
        ackPending++;
        final long next = buffer.getNextExpected();
        if (maxSeen >= next && requested != next) {
            // A gap: the first missing packet is asked for once.
            requested = next;
            requestPending = next;
            urgent = true;
            congestion.onLoss((int) (maxSeen + 1 - next), maxSeen + 1);
        }
        return 10000;
    }

    /**
     * Puts the receive state into p.
     *
     * @return 0 if it must be sent now, 1 if an ack may wait for the ack timer, 2 if the receiver
     *         has nothing to tell
     */
    int fillPacket(Packet p) {
        p.ping = lastPong;
        if (buffer == null) {
            p.ack = -1;
            p.max = -1;
            p.maxAcp = -1;
        } else {
            p.ack = buffer.getNextExpected();
            p.max = maxSeen;
            p.maxAcp = buffer.getLimit();
        }
        if (requestPending >= 0) {
            p.hasRequest = true;
            p.request = requestPending;
        }
        if (urgent || ackPending >= params.maxDelayedAcks) {
            return 0;
        }
        if (ackPending > 0) {
            return congestion.isReady() ? 0 : 1;
        }
        return 2;
    }

    /**
     * The packet p is sent with the receive state: acks and requests in it are done, and the
     * flow control adds its grant.
     */
    void reset(Packet p) {
        ackPending = 0;
        urgent = false;
        requestPending = -1;
        congestion.onFrame(p);
    }

    /**
     * A round trip timed out: a missing packet may be asked for again.
     */
    void handleLoss() {
        congestion.flush();
        if (buffer != null && maxSeen >= buffer.getNextExpected()) {
            requestPending = buffer.getNextExpected();
        }
        requested = -1;
    }

    /**
     * @return true if a packet can be read
     */
    boolean hasData() {
        return buffer != null && buffer.hasReadable();
    }

    /**
     * @return the next packet in order, or null if there is none
     */
    DataPacket getBuffer() {
        if (buffer == null) {
            return null;
        }
        final DataPacket data = buffer.read();
        if (data != null && data.lastFlag) {
            finRead = true;
        }
        return data;
    }

    /**
     * @return true once the peer's FIN arrived and everything up to it
     */
    boolean isFinished() {
        return buffer != null && buffer.isComplete();
    }

    /**
     * @return true if nothing received is left unread
     */
    boolean isEndOfStream() {
        return finRead || !hasData();
    }

    long getNextSeq() {
        return buffer == null ? 0 : buffer.getNextExpected();
    }

    int getAvailable() {
        return buffer == null ? 0 : buffer.getBytes();
    }

    String getStatus() {
        if (buffer == null) {
            return "no SYN received";
        }
        return "next expected " + buffer.getNextExpected() + ", highest seen " + maxSeen + ", "
            + buffer.getBytes() + " bytes buffered" + (isFinished() ? ", FIN received" : "")
            + (finRead ? ", FIN read" : "");
    }

    @Override
    public String toString() {
        return "receiver of " + connection + ": " + getStatus();
    }
}

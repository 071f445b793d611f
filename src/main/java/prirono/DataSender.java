package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Comparators;
import prirono.collections.util.RedBlackMap;

/**
 * The sending half of a TcpLikeConnection. Data offered by the user is queued and sent in packets
 * with consecutive sequence numbers, the first packet (SYN) and the last one (FIN) carrying no
 * data. Every packet sent stays in the unacknowledged set until the peer's cumulative ack passes
 * it; the oldest one is sent again after a round-trip timeout and any one the peer asks for.
 *
 * New packets go out while the peer's receive window (its maximal acceptable sequence) and
 * maxOutstandingSender allow and credit is left: each packet from the peer restores the credit
 * to sendMaxForEachRemotePacket and the peer's running extraCounter adds its increments.
 *
 * The round trip is measured with a probe: a new packet carries a probe id as pong, the peer's
 * receiver echoes the last id it saw as ping, and the time between gives the sample.
 */
public final class DataSender {

    /** Packets queued at most before offer refuses more. */
    private static final int QUEUE_LIMIT = 64;

    private final SendRateControl rate;
    private final Settings settings;
    private final ConnectionSettings params;
    private final TcpLikeConnection connection;

    /** Oldest sequence not acknowledged. */
    private long sendBase;
    /** Sequence of the next new packet. */
    private long nextSeq;
    /** Sent packets not yet acknowledged, by sequence (Long). */
    private final RedBlackMap unacked = new RedBlackMap(Comparators.LONG_ORDER);
    /** Offered data not yet sent (DataPacket). */
    private final CircularArrayList queue = new CircularArrayList();

    private boolean synQueued;
    private boolean synSent;
    private boolean finQueued;
    private boolean finSent;
    private long finSeq = -1;

    /** First sequence the peer does not accept; unknown (MAX_VALUE) until it tells. */
    private long peerLimit = Long.MAX_VALUE;
    private int credit;
    private byte lastExtra;
    private boolean extraKnown;

    /** Sequence the peer asked for, or -1. */
    private long requested = -1;
    /** Set by a round-trip timeout: the oldest packet goes again. */
    private boolean resendOldest;

    private byte probeId;
    private boolean probing;
    private long probeTime;

    DataSender(SendRateControl rate, Settings settings, ConnectionSettings params, TcpLikeConnection connection) {
        this.rate = rate;
        this.settings = settings;
        this.params = params;
        this.connection = connection;
        this.credit = params.sendMaxForEachRemotePacket;
    }

    /**
     * Sets the first sequence number; only before anything was sent.
     */
    void reset(long position) {
        if (!synSent) {
            sendBase = position;
            nextSeq = position;
        }
    }

    /**
     * Opens the stream: the SYN goes out with the next packet.
     */
    void connect() {
        synQueued = true;
    }

    /**
     * Queues data to send; a packet with the last flag also ends the stream after its data.
     *
     * @return false if the queue is full or the stream already ended
     */
    boolean offer(DataPacket data) {
        if (finQueued || (data.length > 0 && queue.size() >= QUEUE_LIMIT)) {
            return false;
        }
        if (data.length > 0) {
            data.trim();
            queue.add(data);
        }
        if (data.lastFlag) {
            finQueued = true;
        }
        return true;
    }

    /**
     * Ends the stream after the queued data.
     *
     * @return true if this call ended it
     */
    boolean sendFin() {
        if (finQueued) {
            return false;
        }
        finQueued = true;
        return true;
    }

    boolean hasSpace() {
        return !finQueued && queue.size() < QUEUE_LIMIT;
    }

    boolean hasUnacked() {
        return sendBase < nextSeq;
    }

    long getSendBase() {
        return sendBase;
    }

    /**
     * @return true once the FIN was sent and acknowledged
     */
    boolean isFinished() {
        return finSent && sendBase > finSeq;
    }

    /**
     * @return true if something waits to be sent but the window or the credit holds it back
     */
    boolean isStalled() {
        return hasPending() && !canSendNew();
    }

    /**
     * A round trip timed out: the oldest unacknowledged packet goes again and the running probe
     * is given up.
     */
    void requestResend() {
        if (hasUnacked()) {
            resendOldest = true;
        }
        probing = false;
        if (credit < 1) {
            credit = 1;
        }
    }

    /**
     * Takes the receive state of a packet from the peer.
     *
     * @return false if it acknowledges a sequence never sent
     */
    boolean onAck(Packet packet) {
        if (packet.ack > nextSeq) {
            Log.log(settings.name + ": ack " + packet.ack + " beyond the next sequence " + nextSeq, 15, "rpack");
            return false;
        }
        if (credit < params.sendMaxForEachRemotePacket) {
            credit = params.sendMaxForEachRemotePacket;
        }
        if (extraKnown) {
            credit += (byte) (packet.extraCounter - lastExtra);
        }
        lastExtra = packet.extraCounter;
        extraKnown = true;
        if (packet.ack > sendBase) {
            while (!unacked.isEmpty() && ((Long) unacked.getFirstKey()).longValue() < packet.ack) {
                unacked.remove(unacked.getFirstKey());
            }
            sendBase = packet.ack;
        }
        if (packet.maxAcp >= 0 && packet.ack >= 0) {
            peerLimit = packet.maxAcp;
        }
        if (packet.hasRequest && packet.request >= sendBase && packet.request < nextSeq) {
            requested = packet.request;
        }
        if (probing && packet.ping == probeId) {
            probing = false;
            rate.setLevel((int) (connection.sender.now() - probeTime));
        }
        return true;
    }

    /**
     * Puts the next packet to send into p: a packet asked for again, the oldest one after a
     * timeout, or a new one.
     *
     * @return true if p carries something of the sender
     */
    boolean fill(Packet p) {
        p.sequence = nextSeq;
        if (requested >= 0) {
            long seq = requested;
            requested = -1;
            if (copySent(seq, p)) {
                return true;
            }
        }
        if (resendOldest) {
            resendOldest = false;
            if (!unacked.isEmpty() && copySent(((Long) unacked.getFirstKey()).longValue(), p)) {
                return true;
            }
        }
        if (!hasPending() || !canSendNew()) {
            return false;
        }
        Packet sent = new Packet();
        sent.hasData = true;
        sent.sequence = nextSeq;
        if (!synSent) {
            sent.syn = true;
            synSent = true;
        } else if (queue.size() > 0) {
            DataPacket data = (DataPacket) queue.removeFirst();
            sent.payload = data.payload;
            sent.payloadOffset = data.offset;
            sent.payloadLength = data.length;
        } else {
            sent.fin = true;
            finSent = true;
            finSeq = nextSeq;
        }
        unacked.put(new Long(nextSeq), sent);
        nextSeq++;
        credit--;
        copy(sent, p);
        if (!probing) {
            probeId++;
            if (probeId == 0) {
                probeId = 1;
            }
            probing = true;
            probeTime = connection.sender.now();
            p.pong = probeId;
        }
        return true;
    }

    /**
     * @return true if a SYN, data or a FIN waits to be sent for the first time
     */
    private boolean hasPending() {
        return (!synSent && (synQueued || queue.size() > 0 || finQueued))
            || queue.size() > 0
            || (finQueued && !finSent);
    }

    private boolean canSendNew() {
        return credit > 0 && nextSeq < peerLimit && nextSeq - sendBase < params.maxOutstandingSender;
    }

    /**
     * Puts the still unacknowledged packet seq into p, marked as sent again.
     */
    private boolean copySent(long seq, Packet p) {
        Packet sent = (Packet) unacked.get(new Long(seq));
        if (sent == null) {
            return false;
        }
        copy(sent, p);
        p.retransmit = true;
        return true;
    }

    private static void copy(Packet from, Packet to) {
        to.hasData = from.hasData;
        to.syn = from.syn;
        to.fin = from.fin;
        to.sequence = from.sequence;
        to.payload = from.payload;
        to.payloadOffset = from.payloadOffset;
        to.payloadLength = from.payloadLength;
    }

    @Override
    public String toString() {
        return "sender base " + sendBase + " next " + nextSeq + " queued " + queue.size() + " credit " + credit;
    }
}

package prirono;

/**
 * Flow control by packet exchange: every packet the peer sends pays for up to
 * sendMaxForEachRemotePacket packets of ours, and for every ten data packets received the peer is
 * granted remoteSendForEachReceived10 packets, at most remoteSendMax per frame, through the running
 * extraCounter of the frames sent.
 */
public final class AckCounter implements StreamHandler {
    private final Settings settings;
    private final ConnectionSettings connectionSettings;

    /**
     * Packets that may be sent before the peer has to send again.
     */
    private int credit;

    /**
     * Tenths of packets granted to the peer and not yet announced.
     */
    private int granted10 = 0;

    /**
     * Running count of the packets announced to the peer; it wraps as a byte.
     */
    private byte announced = 0;

    AckCounter(Settings settings, ConnectionSettings connectionSettings) {
        this.settings = settings;
        this.connectionSettings = connectionSettings;
        this.credit = connectionSettings.sendMaxForEachRemotePacket;
    }

    public void onData(Packet packet, long ingressTimestamp, boolean fec) {
        // Any packet from the peer refills the credit; only data packets earn the peer a grant.
        this.credit = this.connectionSettings.sendMaxForEachRemotePacket;
        if (packet.hasData) {
            this.granted10 += this.connectionSettings.remoteSendForEachReceived10;
        }
    }

    public boolean isReady() {
        return this.credit > 0;
    }

    public void onFrame(Packet packet) {
        if (this.credit > 0) {
            this.credit--;
        }
        // Whole packets of the grant are announced, at most remoteSendMax in one frame.
        final int extra = Math.min(this.connectionSettings.remoteSendMax, this.granted10 / 10);
        this.granted10 -= extra * 10;
        this.announced += extra;
        packet.extraCounter = this.announced;
    }

    public boolean onLoss(int seqStart, long boundTime) {
        if (this.settings.debug) {
            Log.log(this.settings.name + ": loss from " + seqStart + " does not change the exchange credit of " + this.credit, 15, "ackcount");
        }
        // The exchange has no window to shrink, so a loss never starts a recovery.
        return false;
    }

    public void flush() {
        // After a round-trip timeout one packet may go out to probe the peer.
        if (this.credit < 1) {
            this.credit = 1;
        }
    }

    public void close() {
        // Closing may send one packet more, for the fin.
        this.credit++;
    }

    public void onEvents(Object[] events) {
    }
}

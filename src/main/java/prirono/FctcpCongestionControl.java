/*
 * Paces sending by a window counted in tenths of a packet, so 10 allows one packet. Each data
 * packet grows the window by 20, 10 or 5 depending on state. A first loss shrinks it and enters
 * halfing until the sequence reaches the recovery point, and flush resets it to slow start.
 * onFrame trades whole packets of window for extra acknowledgements.
 */
package prirono;

/**
 * Congestion control with the states slow start, congestion avoidance and halfing. The window is kept in fixed point with a precision of 10 per packet.
 */
public final class FctcpCongestionControl implements StreamHandler {
    private int state = 0; // 0 slow start, 1 congestion avoidance, 2 halfing
    /**
     * Set by onLoss; halfing ends once onData sees a sequence at or beyond it.
     */
    private long recoveryPoint = -1;
    private int window = 10;
    /**
     * A byte that grows by extraAcks on each frame and wraps past 127.
     */
    private byte fraction = 0;
    private Settings settings;
    private ConnectionSettings connectionSettings;

    FctcpCongestionControl(Settings settings, ConnectionSettings connectionSettings) {
        this.settings = settings;
        this.connectionSettings = connectionSettings;
    }

    private static String stateName(int i) {
        switch (i) {
            case 0:
                return "SLOW_START";
            case 1:
                return "CONGESTION_AVOIDANCE";
            case 2:
                return "HALFING";
        }
        return null;
    }

    private void setState(int state, String reason) {
        if (this.state != state) {
            if (settings.debug)
                Log.log(settings.name + ": Changes state from " + stateName(this.state) + " to " + stateName(state) + "." + (reason == null ? "" : ". Reason:" + reason),
                        15, "fctcp");
            this.state = state;
        }
    }

    @Override
    public void onData(Packet packet, long seq, boolean retransmission) {
        // The state changes before growth, so the packet that reaches the recovery point already
        // grows the window by the congestion-avoidance step.
        if (state == 2 && seq >= recoveryPoint) setState(1, null);

        if (packet.hasData) {
            switch (state) {
                case 0: // Slow start
                    window += 20;
                    break;
                case 1: // Congestion avoidance
                    window += 10;
                    break;
                case 2: // Halfing
                    window += 5;
                    break;
            }
        }
    }

    @Override
    public void close() {
        if (state == 1) {
            if (settings.debug)
                Log.log(settings.name + ": Allows sending an extra packet during congestion avoidance", 15, "fctcp");

            window += 10;
        }
    }

    @Override
    public void flush() {
        window = 10;
        setState(0, "rtt timeout");
    }

    public boolean onLoss(int dropped, long nextPing) {
        if (settings.debug)
            Log.log(settings.name + ": " + dropped + " packets dropped, next ping to use is " + nextPing, 15, "fctcp");

        // Further losses while halfing neither shrink the window again nor move the recovery
        // point; false reports that this loss was not acted on.
        if (state == 2) return false;

        window = Math.max(0, window - 10); // Remove one packet from the window
        setState(2, "packet dropped");
        recoveryPoint = nextPing;
        return true;
    }

    @Override
    public boolean isReady() {
        if (window >= 10) return true;
        return false;
    }

    @Override
    public void onEvents(Object[] events) {
    }

    @Override
    public void onFrame(Packet packet) {
        // Example: window 35 and maxDelayedAcks 2 give min(8, 3) = 3, leaving window 5; window 250
        // gives min(8, 25) = 8, leaving 170, which the cap below cuts to 5.
        int extraAcks = Math.min(this.connectionSettings.maxDelayedAcks * 4, window / 10);
        window -= extraAcks * 10;
        fraction += extraAcks;
        packet.extraCounter = fraction;

        if (window > 10) {
            if (settings.debug)
                Log.log("Reduces can send now from " + window + " to " + 5 + " with precision " + 10, 15, "fctcp");
            window = 5;
        }
    }
}

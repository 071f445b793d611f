package prirono;

import prirono.syncexec2.StreamCodes;

/**
 * Base of a reliable connection over a packet sender: it keeps the state (10000 open, 10002
 * lingering after the fin, a final code once over), the progress last recorded and the
 * linger timer, whose type is given at construction.
 */
public abstract class ConnectionBase {

    protected PacketListener sender;
    protected final Settings settings;
    protected int state = 10000;

    /**
     * The timer type the sender uses for the linger timeout.
     */
    private final int lingerTimer;

    /**
     * Progress last reported: the oldest unacknowledged sequence (-1 for none) and the next
     * expected one.
     */
    private long unackedFrom = -1L;
    private long nextExpected = 0L;

    protected ConnectionBase(PacketListener sender, int lingerTimer, Settings settings) {
        this.sender = sender;
        this.lingerTimer = lingerTimer;
        this.settings = settings;
    }

    public final void setSender(PacketListener listener) {
        this.sender = listener;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * True while data may still be sent: the connection is open and no fin has been sent.
     */
    protected final boolean isSendOpen() {
        return this.state == 10000;
    }

    /**
     * Records the send and receive progress, which the description of the connection shows. (The
     * sender's countsChanged sets a timer, so the progress is not handed to it.)
     * @param unackedFrom the oldest unacknowledged sequence, -1 if everything is acknowledged
     * @param nextExpected the next sequence expected from the peer
     */
    protected final void onProgress(long unackedFrom, long nextExpected) {
        this.unackedFrom = unackedFrom;
        this.nextExpected = nextExpected;
    }

    /**
     * After the fin: without anything to wait for the connection is done at once; otherwise it
     * lingers until the linger timer fires.
     * @param awaitPeerFin true if the fin of the peer still has to be acknowledged
     * @param hasUnacked true if sent data is not yet acknowledged
     */
    protected final void startLinger(boolean awaitPeerFin, boolean hasUnacked) {
        if (StreamCodes.isTerminal(this.state)) {
            return;
        }
        if (!awaitPeerFin && !hasUnacked) {
            finish(40001);
            return;
        }
        this.state = 10002;
        if (this.settings.debug) {
            Log.log(this.settings.name + ": Lingers" + (awaitPeerFin ? " for the remote fin" : "") + (hasUnacked ? " for acks" : ""), 15, "rpack");
        }
        // The linger time is four times the maximal round trip.
        this.sender.countsChanged(this.lingerTimer, 4 * 2000);
    }

    /**
     * Handles the timers of this base: the linger timer ends the connection.
     */
    public void onTimer(int type) {
        if (type == this.lingerTimer) {
            if (this.state == 10002) {
                finish(40001);
            }
            return;
        }
        Log.log(this.settings.name + ": unknown timer " + type, 5, "rpack");
    }

    /**
     * Ends the connection at once with the given code.
     */
    protected void abort(int condition) {
        finish(condition);
    }

    /**
     * Ends the connection without a fin.
     */
    public void close() {
        abort(40036);
    }

    private void finish(int code) {
        if (StreamCodes.isTerminal(this.state)) {
            return;
        }
        this.state = code;
        if (this.sender != null) {
            this.sender.countsChanged(this.lingerTimer, 0);
        }
        if (this.settings.debug) {
            Log.log(this.settings.name + ": Ends with " + StreamCodes.describe(code), 15, "rpack");
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + " " + this.settings.name + " (" + StreamCodes.describe(this.state)
            + ", unacked from " + this.unackedFrom + ", next expected " + this.nextExpected + ")";
    }
}

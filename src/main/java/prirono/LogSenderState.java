package prirono;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of a LogSender, shared between the thread that submits entries and the one that
 * sends them: the log servers, the server in use, the requests to stop or renew it and the send
 * interval. Fields change under the sender's send lock.
 */
public final class LogSenderState {

    /** Milliseconds between two sends when nothing asks for an earlier one. */
    static final long DEFAULT_INTERVAL = 60000;

    /** Wall-clock time minus the time of the sender's time source. */
    long timeOffset;

    /** The configured log servers, looked up by DNS before each renewal. */
    OctoURL[] dnsNames;

    /** The log servers found by the last lookup. */
    OctoURL[] logServers = new OctoURL[0];

    /** The server the batches go to, or null before one is found. */
    OctoURL currentServer;

    boolean stopRequested;
    boolean renewRequested;
    /** Set once a batch went out since the server was last renewed. */
    boolean sentSinceRenew;
    /** Set when a new server is chosen: the next batch starts its sequence anew. */
    boolean resetSequence;
    /** When the current server was found. */
    long serverFoundTime;
    /** Why the sender woke up last; 101 for a send of the queued entries. */
    int updateMarker;

    /** When the last batch went out. */
    final AtomicLong lastSend = new AtomicLong();
    /** The send interval in milliseconds. */
    final AtomicLong interval = new AtomicLong(DEFAULT_INTERVAL);

    final AbstractSettings settings;
    final TimeSource timeSource;

    LogSenderState(AbstractSettings settings, TimeSource timeSource) {
        this.settings = settings;
        this.timeSource = timeSource;
    }
}

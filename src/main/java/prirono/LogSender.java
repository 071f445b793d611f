package prirono;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import prirono.collections.util.CircularArrayList;
import prirono.util.AttributeParser;
import prirono.util.ByteArray;
import prirono.util.Throttle;
import prirono.util.xml.XmlNodeBase;

/**
 * Base of the log sinks that send the log to a log server: submitted entries are queued, and a
 * thread of its own (started by start) runs sendLogs, which waits on the send lock, serializes
 * queued entries into batches and sends them. Subclasses choose the transport.
 */
public abstract class LogSender implements LogHandler2, Runnable {

    /** Entries kept at most; the oldest are dropped beyond it. */
    private static final int MAX_QUEUED = 100000;

    /** Name of the sender thread. */
    protected final String name;
    protected final TimeSource timeSource;

    /** Set by the subclass's constructor. */
    protected LogSenderState state;

    /** Guards the queue and the state; the sender thread waits on it. */
    protected final SendLock sendLock = new SendLock();

    /** Submitted entries (Metrics) not yet serialized. */
    protected final CircularArrayList entries = new CircularArrayList();

    /** Producers waiting for room in the queue (LogChannel). */
    protected final LinkedList stalledChannels = new LinkedList();

    /** Our address as the log server saw it (HostPort2), or null. */
    protected final AtomicReference reportedAddress = new AtomicReference();

    /** Counts failed sends; reset by a success. */
    protected final Throttle failureCounter = new Throttle(60000, 10);

    private long logStart;
    private String instanceId;
    private String clientName;
    private String version;
    private int sequence;
    private int dropped;
    /** Server time minus local time, from the last server that answered. */
    private long serverOffset;
    /** Echoed back to the server with each request, as it asked. */
    private String serverNumber;
    private String tracker;
    private Thread thread;

    protected LogSender(String name, TimeSource timeSource) {
        this.name = name;
        this.timeSource = timeSource;
    }

    /**
     * Runs the send loop; returns when the sender is done.
     */
    public abstract void sendLogs();

    /**
     * @return the id of the log service to name in the requests, or null
     */
    protected abstract String getLogServerId();

    /**
     * Wakes a thread that waits before retrying a server.
     */
    protected abstract void wakeWaiter();

    public final void run() {
        sendLogs();
    }

    /**
     * Starts the sender thread; later calls do nothing.
     */
    public void start() {
        synchronized (sendLock) {
            if (thread != null) {
                return;
            }
            thread = new Thread(this, name);
        }
        thread.setDaemon(true);
        thread.start();
    }

    public void submit(Metrics entry) {
        synchronized (sendLock) {
            if (entries.size() >= MAX_QUEUED) {
                entries.removeFirst();
                dropped++;
            }
            entries.add(entry);
        }
    }

    /**
     * Wakes the sender so the queued entries go out now.
     */
    public void flush() {
        synchronized (sendLock) {
            sendLock.wakeAll();
        }
    }

    /**
     * Keeps the values every request names: when the log started, the instance, the client and
     * its version.
     */
    protected final void configure(long logStart, String instanceId, String clientName, String version) {
        this.logStart = logStart;
        this.instanceId = instanceId;
        this.clientName = clientName;
        this.version = version;
    }

    /**
     * Takes the log servers from the settings and the send interval ("interval", milliseconds)
     * from the configuration.
     */
    protected final void loadConfig(XmlNodeBase config, AbstractSettings settings) {
        state.dnsNames = LogUtil.buildLogServers(settings);
        if (config != null) {
            state.interval.set(AttributeParser.getLongAttribute(config, "interval", LogSenderState.DEFAULT_INTERVAL));
        }
    }

    /**
     * Waits at most delay milliseconds for the queue to be empty.
     */
    protected final void waitForFlush(long delay) {
        synchronized (sendLock) {
            if (entries.size() != 0) {
                sendLock.wakeAll();
                sendLock.await(delay);
            }
        }
    }

    /**
     * @return a batch holding no entries, to probe a server with
     */
    protected final ByteArray emptyBatch() {
        return new ByteArray(0);
    }

    /**
     * @return a list of the log servers found last, to try in order
     */
    protected final CircularArrayList serverList() {
        final CircularArrayList list = new CircularArrayList();
        for (int i = 0; i < state.logServers.length; i++) {
            list.add(state.logServers[i]);
        }
        return list;
    }

    /**
     * @return a POST of the batch, naming the instance, client, version, service and the
     *         sequence of the batch; the caller sets host and path
     */
    protected final HttpRequestHeader createRequest(ByteArray batch) {
        final HttpRequestHeader request = new HttpRequestHeader("POST", "/", "HTTP/1.1");
        synchronized (sendLock) {
            if (state.resetSequence) {
                state.resetSequence = false;
                sequence = 0;
            }
            sequence++;
            request.setHeader(PrironoHeaders.sequenceHeader, String.valueOf(sequence));
        }
        request.setHeaderNullable(PrironoHeaders.senderHeader, instanceId);
        request.setHeaderNullable(PrironoHeaders.clientHeader, clientName);
        request.setHeaderNullable(PrironoHeaders.versionHeader, version);
        request.setHeaderNullable(PrironoHeaders.suaVersionHeader, getLogServerId());
        request.setHeaderNullable(PrironoHeaders.serverNumberHeader, serverNumber);
        request.setHeaderNullable(PrironoHeaders.trackerHeader, tracker);
        request.setContentType("application/octet-stream");
        request.setBody(batch.toByteArray());
        return request;
    }

    /**
     * Notes how far the server's clock is from ours.
     *
     * @param running whether our time base was running when the reply came
     */
    protected final void updateOffsets(OctoURL server, long serverTime, long localTime, boolean running) {
        final long offset = serverTime - localTime;
        if (running && Math.abs(offset - serverOffset) > 1000) {
            Log.log("Log server " + server + " is " + offset + " ms off our time", 20, "HttpLogSn2");
        }
        serverOffset = offset;
    }

    /**
     * Keeps what the server wants to get back with the next requests.
     */
    protected final void storeMetadata(HttpResponseHeader response) {
        final String number = response.getHeader(PrironoHeaders.serverNumberHeader);
        if (number != null) {
            serverNumber = number;
        }
        final String track = response.getHeader(PrironoHeaders.trackerHeader);
        if (track != null) {
            tracker = track;
        }
    }

    /**
     * Moves at most max queued entries into the buffer, each written with the time offset of the
     * log; wakes the threads waiting for the queue to drain.
     *
     * @param format the log format to write; entries write their own
     * @return the number of entries written
     */
    protected final int serialize(int max, ByteArray out, Object format) {
        int count = 0;
        synchronized (sendLock) {
            if (dropped > 0) {
                Log.log(dropped + " log entries were dropped because the queue was full", 12, "HttpLogSn2");
                dropped = 0;
            }
            while (count < max && entries.size() > 0) {
                final Metrics entry = (Metrics) entries.removeFirst();
                entry.write(out, logStart);
                count++;
            }
            if (entries.size() == 0) {
                sendLock.wakeAll();
            }
        }
        return count;
    }

    /**
     * @return true if the count of queued entries is worth a send
     */
    protected final boolean shouldSend(int count) {
        return count > 0;
    }

    @Override
    public String toString() {
        return name + " (" + entries.size() + " queued)";
    }

    /**
     * The lock of the queue, with waiting and waking; both must be called holding it.
     */
    protected static final class SendLock {

        /**
         * Waits at most millis milliseconds or until woken.
         */
        public void await(long millis) {
            try {
                wait(Math.max(1, millis));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void wakeAll() {
            notifyAll();
        }
    }
}

package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.InsertionOrderSet;

/**
 * Collects the addresses of proxy servers found by DNS lookups: each newly found address goes into
 * the cache and to the listeners (Callbacks); when the last pending lookup is done, the collected
 * addresses are delivered to the receiver.
 */
public final class PollingReader {

    private final InsertionOrderSet cache = new InsertionOrderSet();
    private final CircularArrayList listeners = new CircularArrayList();
    private final Callback receiver;
    private int pending;
    private boolean closed;

    PollingReader(Callback receiver) {
        this.receiver = receiver;
    }

    void addListener(Callback listener) {
        listeners.addIfAbsent(listener);
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Nothing is cached, announced or delivered after close.
     */
    void close() {
        closed = true;
        listeners.clear();
    }

    static boolean isTracing() {
        return ProxyExaminer.isDebugMode();
    }

    static InsertionOrderSet getCache(PollingReader reader) {
        return reader.cache;
    }

    static CircularArrayList getListeners(PollingReader reader) {
        return reader.listeners;
    }

    static int getPending(PollingReader reader) {
        return reader.pending;
    }

    static void setPending(PollingReader reader, int pending) {
        reader.pending = pending;
    }

    static Collection getResults(PollingReader reader) {
        return reader.cache;
    }

    static void deliver(PollingReader reader, Collection results) {
        if (reader.closed) return;
        reader.receiver.accept(results);
    }

    @Override
    public String toString() {
        return "Proxy lookup (" + cache.size() + " found, " + pending + " pending)";
    }
}

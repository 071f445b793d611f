package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.syncexec2.Signal;

/**
 * The statistics of one object, registered by name under the key path of a stats scope. A name
 * registered twice gives the same value. Closing the registry, also by a shutdown signal, freezes
 * its values.
 */
public final class StatsRegistry implements prirono.syncexec2.ShutdownNotifier {

    private final CompoundName keyPath;
    private final HashMap values = new HashMap();
    private boolean closed = false;

    /**
     * @param scope the scope whose key path prefixes the names; may be null
     */
    public StatsRegistry(StatsScope scope) {
        this.keyPath = scope == null ? null : scope.keyPath;
    }

    public StatValue registerCounter(String name, long flags, long initial) {
        return register(name, flags, true, initial);
    }

    public StatValue registerGauge(String name, long flags) {
        return register(name, flags, false, 0L);
    }

    private synchronized StatValue register(String name, long flags, boolean counter, long initial) {
        final String fullName = keyPath == null ? name : keyPath.withType(name).toString();
        StatValue value = (StatValue) values.get(fullName);
        if (value == null) {
            value = new StatValue(this, fullName, flags, counter, initial);
            values.put(fullName, value);
        }
        return value;
    }

    /**
     * Takes the signal its owner received; it closes the registry.
     */
    public void apply(Signal signal) {
        stop(signal);
    }

    public void notifyShutdown() {
        close();
    }

    public void finish(Signal signal) {
        close();
    }

    public void stop(Signal signal) {
        close();
    }

    private synchronized void close() {
        closed = true;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized String toString() {
        final StringBuilder b = new StringBuilder("Stats");
        if (keyPath != null) b.append(' ').append(keyPath);
        b.append(closed ? " (closed):" : ":");
        for (IIterator i = values.iterator(); i.hasNext();) {
            b.append(' ').append(values.get(i.next()));
        }
        return b.toString();
    }
}

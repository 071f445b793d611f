package prirono;

/**
 * An entry a shaper serves: its id, the resource it claims and the interval (ms) at which its
 * share is recomputed.
 */
public final class ServerEntry {
    final String id;
    final ResourceUsage usage;
    final int interval;

    ServerEntry(String id, ResourceUsage usage, int interval) {
        this.id = id;
        this.usage = usage;
        this.interval = interval;
    }

    /**
     * A copy of another entry.
     */
    ServerEntry(ServerEntry other) {
        this(other.id, other.usage, other.interval);
    }

    @Override
    public String toString() {
        return id + " (" + usage + ", every " + interval + " ms)";
    }
}

package prirono;

/**
 * A claim on a shared resource: its kind, the amount reserved, the priority of the claim and the
 * most it may use.
 */
public final class ResourceUsage {
    final String kind;
    final int reserved;
    final int priority;
    final int maximum;

    ResourceUsage(String kind, int reserved, int priority, int maximum) {
        this.kind = kind;
        this.reserved = reserved;
        this.priority = priority;
        this.maximum = maximum;
    }

    @Override
    public String toString() {
        return kind + " reserved " + reserved + " max " + maximum + " prio " + priority;
    }
}

package prirono;

/**
 * One statistic of a StatsRegistry: a counter, which grows by what is added, or a gauge, which is
 * set to the current value. The flags describe how it is reported. Once the registry is closed the
 * value no longer changes.
 */
public final class StatValue {

    final String name;
    final long flags;
    final boolean counter;
    private final StatsRegistry registry;
    private long value;

    StatValue(StatsRegistry registry, String name, long flags, boolean counter, long initial) {
        this.registry = registry;
        this.name = name;
        this.flags = flags;
        this.counter = counter;
        this.value = initial;
    }

    public void set(long newValue) {
        if (registry.isClosed()) return;
        value = newValue;
    }

    public void add(long amount) {
        if (registry.isClosed()) return;
        value += amount;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

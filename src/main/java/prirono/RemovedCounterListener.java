package prirono;

/**
 * Takes the last values of counters removed from the counter system of a CounterHandler and has
 * the handler collect them, so that they are still reported.
 */
public final class RemovedCounterListener implements PacketHandler2 {
    final CounterHandler owner;

    RemovedCounterListener(CounterHandler owner) {
        this.owner = owner;
    }

    public void handle(CompoundName name, TimedValue value) {
        CounterHandler.collectRemoved(owner, name, value);
    }
}

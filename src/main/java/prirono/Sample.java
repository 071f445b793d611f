package prirono;

import prirono.syncexec2.Signal;

/**
 * A counter sampled by the aggregators of its scheduler. Consuming adds to the counter, a total
 * sets it; stopping it, in whatever way, aborts it.
 */
public abstract class Sample extends RequestBase {

    Sample(long flags, CompoundName source, TimerScheduler scheduler, Object[] params) {
        super(flags, source, scheduler, params);
    }

    public abstract void setCounter(long value);

    public abstract void addToCounter(long increase);

    /**
     * Ends the sample for the given reason.
     */
    public abstract void onAbort(Signal reason);

    /**
     * Gives the aggregator the current value.
     */
    abstract void flushTo(SampleAggregator aggregator);

    @Override
    abstract void writeTo(PacketHandler2 sink);

    /**
     * Gives a newly added aggregator the current value.
     */
    final void addCollector(SampleAggregator aggregator) {
        if (!suspended) flushTo(aggregator);
    }

    public final void consume(long amount) {
        addToCounter(amount);
    }

    public final void setTotal(long value) {
        setCounter(value);
    }

    public final void notifyShutdown() {
        onAbort(Signal.NORMAL);
    }

    public final void finish(Signal signal) {
        onAbort(signal);
    }

    public final void stop(Signal signal) {
        onAbort(signal);
    }
}

package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Where samplers of a component create their counters and register the task that samples them.
 */
public interface StatsContext {
    ThrottleControl createCounter(String name, long flags, long initial);

    SyncTSComponent getComponent();

    /**
     * Registers a task that samples the counters each time the statistics are collected.
     */
    void registerSampler(Runnable sampler);
}

package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.ShutdownStatus;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Timers;
import prirono.util.HandleAllocator;

/**
 * Sets the counters of a component's counter system for a set of owners, and keeps their timers.
 * Runnables added to it run once a second on the component, for as long as the scheduler is
 * open; cleanups run when it shuts down, which also cancels every timer it still holds.
 */
public final class TimerScheduler extends ShutdownStatus {

    /** How often the added runnables run, in milliseconds. */
    private static final long TICK_INTERVAL = 1000L;

    /** The window that rate counters measure over, in milliseconds, and its number of buckets. */
    private static final int RATE_WINDOW = 10000;
    private static final int RATE_BUCKETS = 10;

    /** The counter system the counters are registered with. */
    final CounterSystem context;

    /** The scheduler this one was derived from; itself for one made by the counter system. */
    final TimerScheduler owner;

    /** The owners of the counters set through this scheduler. */
    final Object[] key;

    /** The counter setters and samples that are open. */
    final InsertionOrderSet timers = new InsertionOrderSet();

    /** The runnables that run every tick. */
    final InsertionOrderSet runnables = new InsertionOrderSet();

    /** The aggregators that shared counters report to. */
    SampleAggregator[] aggregators;

    /** The indexes of shared counters. */
    final HandleAllocator indexPool;

    private final InsertionOrderSet cleanups = new InsertionOrderSet();
    private final Runnable tickTask = new TickTask(this);
    private boolean ticking = false;

    public TimerScheduler(CounterSystem context, Object[] owners) {
        this.context = context;
        this.owner = this;
        this.key = owners;
        this.aggregators = context.collectors;
        this.indexPool = context.listeners;
    }

    private TimerScheduler(TimerScheduler parent, Object[] owners) {
        this.context = parent.context;
        this.owner = parent;
        this.key = owners;
        this.aggregators = parent.context.collectors;
        this.indexPool = parent.indexPool;
        parent.addCleanup(new CloseTask(this));
    }

    /**
     * A scheduler for other owners on the same counter system; it closes with this one.
     */
    public TimerScheduler derive(Object[] owners) {
        return new TimerScheduler(this, owners);
    }

    public SyncTSComponent getComponent() {
        return context.component;
    }

    /**
     * A counter with the given flags.
     */
    public ThrottleControl scheduleOnce(CompoundName name, long flags) {
        return new SharedCounter(flags, name, this, 0L, key);
    }

    /**
     * A counter of the rate of what is consumed; the maximum is not used.
     */
    public ThrottleControl scheduleRepeating(CompoundName name, long flags, long maximum) {
        final SharedCounter output = new SharedCounter(flags, name, this, 0L, key);
        return new ThrottledStream2(this, output, RATE_WINDOW, RATE_BUCKETS, false, context.component);
    }

    /**
     * A counter of the rate of what is consumed, in bits when inBits is set.
     */
    public ThrottleControl schedulePeriodic(CompoundName name, long flags, boolean inBits) {
        final SharedCounter output = new SharedCounter(flags, name, this, 0L, key);
        return new ThrottledStream2(this, output, RATE_WINDOW, RATE_BUCKETS, inBits, context.component);
    }

    /**
     * A request whose status is reported under the name.
     */
    public StatusedRequest scheduleTask(CompoundName name, long flags) {
        return new StatusedRequest(flags, name, this, key);
    }

    /**
     * Runs the runnable once every tick from now on; false once shut down.
     */
    public boolean addRunnable(Runnable runnable) {
        if (isShutdown()) return false;
        final boolean added = runnables.add(runnable);
        if (!ticking) {
            ticking = true;
            context.component.schedule(TICK_INTERVAL, tickTask);
        }
        return added;
    }

    public boolean addListener(Runnable runnable) {
        return addRunnable(runnable);
    }

    public boolean removeListener(Runnable runnable) {
        return runnables.remove(runnable);
    }

    public boolean removeRunnable3(Runnable runnable) {
        return runnables.remove(runnable);
    }

    /**
     * Runs the runnable when the scheduler shuts down; at once if it has.
     */
    public void addCleanup(Runnable cleanup) {
        if (isShutdown()) cleanup.run();
        else cleanups.add(cleanup);
    }

    public void shutdown(Signal reason) {
        stop(reason);
    }

    public void close() {
        stop(Signal.OK);
    }

    @Override
    protected boolean performShutdown(int code, Object finalResult) {
        if (isShutdown()) return false;
        setShutdownState(code, finalResult);
        if (ticking) {
            context.component.cancel(tickTask);
            ticking = false;
        }
        removeAll(runnables);
        Timers.cancelAll(timers.keys());
        final Object[] tasks = cleanups.keys();
        removeAll(cleanups);
        for (int i = 0; i < tasks.length; i++) ((Runnable) tasks[i]).run();
        wakeAll();
        return true;
    }

    private static void removeAll(InsertionOrderSet set) {
        final Object[] keys = set.keys();
        for (int i = 0; i < keys.length; i++) set.remove(keys[i]);
    }

    @Override
    public String toString() {
        return "counter scheduler of " + context.component;
    }

    /**
     * Runs the runnables of one tick and schedules the next one while any remain.
     */
    static void tick(TimerScheduler scheduler) {
        if (scheduler.isShutdown()) return;
        final Object[] tasks = scheduler.runnables.keys();
        for (int i = 0; i < tasks.length; i++) ((Runnable) tasks[i]).run();
        if (!scheduler.runnables.isEmpty() && !scheduler.isShutdown())
            scheduler.context.component.schedule(TICK_INTERVAL, scheduler.tickTask);
        else
            scheduler.ticking = false;
    }

    /** Runs one tick. */
    static final class TickTask implements Runnable {
        private final TimerScheduler scheduler;

        TickTask(TimerScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public void run() {
            tick(scheduler);
        }

        @Override
        public String toString() {
            return "tick of " + scheduler;
        }
    }

    /** Closes a derived scheduler. */
    static final class CloseTask implements Runnable {
        private final TimerScheduler scheduler;

        CloseTask(TimerScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public void run() {
            scheduler.close();
        }
    }
}

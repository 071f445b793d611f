package prirono.syncexec2;

import prirono.Assert;
import prirono.CompoundName;
import prirono.Log;
import prirono.OctoThread;
import prirono.SystemClock3;
import prirono.ThrottleControl;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.collections.util.ListView;
import prirono.platform2.Platform;
import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.RunnableFactory;
import prirono.util.StringUtil;

/**
 * The worker thread of a SyncTSComponent.
 */
public final class SliceWorker extends OctoThread {
    final SyncTSComponent component;

    SliceWorker(SyncTSComponent component) {
        // The thread name is the component name prefixed with a slash.
        super("/" + component.name);
        this.component = component;
    }

    /**
     * True between startSlice and endSlice, that is while waiting for the next slice.
     */
    boolean sliceOpen = false;
    long lastSliceStart = 0;
    long maxDelay = 0;
    long maxSliceWait = 0;
    ThrottleControl approxDelayStat, waitOverheadStat;
    /**
     * Tasks picked for the current slice, filled by computeNextSlice and drained by runReadyTasks.
     */
    final CircularArrayList toRunNow = new CircularArrayList(32);
    /**
     * Due time of the timed task being waited for, or zero when no task is timed.
     */
    long scheduledTime = 0;

    private void startWorker() {
        SyncTSComponent.updateClock(component);
        // The done hook is registered before the driver starts so completion is never missed.
        component.driver.whenDone(new WorkerDoneHook(this));
        component.driver.start();
    }

    /**
     * Main loop: waits for the next slice and runs its tasks until exit is
     * requested.
     */
    private void runLoop() {
        if (!Platform.isFeatureEnabled()) {}
        if (Platform.getInstance().hasCounters() &&
            AttributeParser.getBoolean(component.getConfig().getAttributes(), "CounterPerformance", false))
            new CpuSampler(component.statsGroup);

        // Each pass waits for a slice, then runs the tasks picked for it.
        while (!component.exitRequested) {
            toRunNow.reset();
            sliceLoop:
            while (true) {
                long delay;
                // Slice selection and waiting share the monitor so newly queued tasks wake the
                // wait.
                synchronized (component.monitor) {
                    do {
                        delay = computeNextSlice();
                        // Tasks are ready to run now
                        if (delay == Long.MIN_VALUE + 2) break sliceLoop;
                        // Complete exit
                        if (delay == Long.MIN_VALUE + 1) return;
                    } while (SyncTSComponent.waiter(component).await(component.monitor, delay));
                }
                // Runs outside the monitor after every wait, including a timed-out one.
                SyncTSComponent.waiter(component).afterWait(delay);
            }
            runReadyTasks();
        }
    }


// Slice management

    /**
     * Do slice state management: closed slice / wait for next
     * slice / schedule new.
     *
     * @return Time to wait, Long.MIN_VALUE + 2 means tasks are ready to run now,
     *         Long.MIN_VALUE + 1 means must do a complete exit
     */
    long computeNextSlice() {
        component.waiting = false;
        boolean firstTransition;
        // The clock is refreshed only every clockCheckInterval tasks to keep clock reads rare.
        if (component.taskCount >= SyncTSComponent.nextClockCheck(component)) {
            SyncTSComponent.updateClock(component);
            firstTransition = true;
            SyncTSComponent.setNextClockCheck(component,
                component.taskCount + SyncTSComponent.clockCheckInterval(component));
        } else firstTransition = false;

        if (sliceOpen) {
            // An open slice always follows a wait, and the wait always sets the next check to the
            // current task count.
            Assert.check(firstTransition, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:576)");
            SyncTSComponent.sliceTimer(component).endSlice();
            sliceOpen = false;
            // Records how late the wake-up was compared with the scheduled time.
            if (scheduledTime != 0)
                maxDelay = Math.max(maxDelay, component.now - scheduledTime);
        }
        if (lastSliceStart != 0) {
            long sliceWait = component.now - lastSliceStart;
            maxSliceWait = Math.max(maxSliceWait, sliceWait);
            lastSliceStart = 0;
        }

        if (!component.urgentTasks.isEmpty()) toRunNow.addAll(component.urgentTasks);
        if (!component.nowTasks.isEmpty()) toRunNow.addAll(component.nowTasks);
        // Only one priority task, the last one, runs per slice when nothing more urgent is ready.
        if (toRunNow.isEmpty() && !component.priorityTasks.isEmpty())
            toRunNow.add(component.priorityTasks.getLast());

        // Deferred tasks run now only within 10 time units of the last flush; otherwise they are
        // moved to priority slot 4 below.
        if (toRunNow.isEmpty() &&
            !component.deferredTasks.isEmpty() &&
            SyncTSComponent.updateClock(component) < component.lastDeferredFlush + 10L)
        {
            toRunNow.addAllList((ListView) component.deferredTasks);
            component.deferredTasks.reset();
        }

        // During shutdown the exit work runs one item per slice: stop children, flush stats, run
        // the exit task, flush the time tracker, then exit.
        if (toRunNow.isEmpty() && component.isShutdown()) {
            if (!component.pendingChildren.isEmpty()) {
                final ShutdownComponent[] components = new ShutdownComponent[component.pendingChildren.size()];
                component.pendingChildren.values(components);
                component.pendingChildren.clear();
                toRunNow.add(new ChildStopTask(this,components));
            } else if (component.statsGroup != null && component.statsGroup.needsFlush())
                toRunNow.add(RunnableFactory.wrapIeDefault(component.statsGroup));
            else if (!component.exitTask.isDone()) toRunNow.add(component.exitTask);
            else if (SyncTSComponent.timeTracker(component) != null && !SyncTSComponent.timeTracker(component).isFlushed())
                toRunNow.add(RunnableFactory.wrapIeDefault(SyncTSComponent.timeTracker(component)));
            else return Long.MIN_VALUE + 1;
            // Always false here since an item was just added; the exit return above is the only
            // other outcome.
            if (toRunNow.isEmpty()) return Long.MIN_VALUE + 2;
        }

        if (!toRunNow.isEmpty()) {
            component.readyCount++;
            return Long.MIN_VALUE + 2;
        }

        if (!firstTransition) SyncTSComponent.updateClock(component);
        long delay;
        // With no timed task, a delay of 0 is passed on as the wait time.
        if (component.timedTasks.isEmpty()) {
            delay = 0;
            scheduledTime = 0;
        } else {
            // Timed tasks are keyed by due time; the earliest decides the wait.
            scheduledTime = (Long) component.timedTasks.firstKey();
            if (scheduledTime > component.now)
                delay = SystemClock3.requirePositive(scheduledTime - component.now);
            else {
                component.readyCount++;
                return Long.MIN_VALUE + 2;
            }
        }
        if (!component.deferredTasks.isEmpty()) {
            do {
                Runnable task = (Runnable) component.deferredTasks.removeFirst();
                component.priorityTasks.set(4, task);
            } while (!component.deferredTasks.isEmpty());
            // Moved deferred tasks run after a wait of 1, giving other threads a chance to queue
            // first.
            delay = 1;
            scheduledTime = component.now + delay;
            component.lastDeferredFlush = component.now;
        }

        component.currentTask = null;
        component.sliceCount++;
        component.waiting = true;

        // Stats
        component.sliceStat.record(component.readyCount);
        approxDelayStat.record(maxSliceWait);
        waitOverheadStat.record(maxDelay);
        maxSliceWait = 0;
        maxDelay = 0;
        // Forces a clock update on the first transition after the wait.
        SyncTSComponent.setNextClockCheck(component, component.taskCount);
        sliceOpen = true;
        SyncTSComponent.sliceTimer(component).startSlice(delay);
        return delay;
    }

// Scheduling

    void runReadyTasks() {
        if (component.traceHook != null)
            SyncTSComponent.setTraceNext(component, component.traceHook.check(component));

        if (component.traceLevel > 0) {
            final CharArrayBuilder log = new CharArrayBuilder();
            for (IIterator it = toRunNow.iterator(); it.hasNext();)
                log.appendString("\n  ").append(it.next());
            Log.log((Object) (this + " starts slice with " + toRunNow.size() + " toRunNow tasks:" + log),
                    20,
                    "syncts");
        }

        // The slice start is fixed so timed tasks that become due while the slice runs wait for
        // the next one.
        component.sliceStart = component.now;
        stoploop:
        {
            while (true) {
                if (toRunNow.isEmpty()) break;
                // Exit stops both loops, leaving remaining tasks unrun.
                if (component.exitRequested) break stoploop;
                runTask((Runnable) toRunNow.removeFirst());
            }
            while (true) {
                if (component.exitRequested) break;
                Long firstTime = (Long) component.timedTasks.firstKey();
                if (firstTime == null) break;
                if (firstTime > component.sliceStart) break;
                final Runnable toRun = (Runnable) component.timedTasks.pollFirstValue();
                runTask(toRun);
                // Records when this timed task was due, so the next slice can measure how late it
                // ran.
                lastSliceStart = firstTime;
            }
        }
    }

    private void runTask(final Runnable toRun) {
        component.taskCount++;
        component.currentTask = toRun;
        if (SyncTSComponent.isTraceNext(component) || component.traceLevel > 0) {
            Log.log((Object) (this + " will now run '" + toRun + "'"), 100, "syncts");
            SyncTSComponent.setTraceNext(component, false);
        }
        // Errors propagate and end the thread; other throwables are logged and passed to the error
        // handler so the loop continues.
        try { toRun.run(); } catch (final Throwable e) {
            if (e instanceof Error) throw (Error) e;
            Log.log(e, "Caught in " + this + " while running " + toRun, 5, "syncts");
            SyncTSComponent.errorHandler(component).handle(e);
        }
    }

    @Override
    public void runTask() {
        if (component.startupTask != null)
            runTask(component.startupTask);
        Log.log((Object) (
            "Internal thread '" +
                component.name + "' by developer " +
                component.developer +
                " started. Native thread id is " +
                Platform.getInstance().currentThreadId()),
            15,
            "syncts");

        Throwable e = null;

        // Each thread may map to one component only; a previous entry is a bug.
        synchronized (SyncTSComponent.threadMapLock()) {
            if (SyncTSComponent.threadMap().put(Thread.currentThread(), component) != null)
                Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:751)");
        }
        try {
            try {
                initStats();
                runLoop();
            } catch (Throwable e0) {
                Log.log(e0, "When doing scheduleded work", 5, "syncts");
                // A crash marks the component dead and the runtime unhealthy before rethrowing.
                component.alive = false;
                component.crashed = true;
                SyncRuntime.setHealthy(false);
                e = e0;
                if (e0 instanceof RuntimeException) throw (RuntimeException) e0;
                if (e0 instanceof Error) throw (Error) e0;
                // Checked throwables are wrapped so the outer handler can rethrow them.
                throw new RuntimeException(e0);
            }
        } catch (Throwable e0) {
            synchronized (SyncTSComponent.threadMapLock()) {
                if (SyncTSComponent.threadMap().remove(Thread.currentThread()) != component)
                    Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:781)");
            }

            if (!component.isShutdown()) {
                Log.log((Object) ("Worker thread in " + component + " exits without being shut down"), 10, "syncts");
                SyncTSComponent.shutdownWith(component, 40025);
            }
            if (!component.exitRequested)
                try {
                    // Pending timed tasks are only reported after an orderly, non-crash end.
                    if (!component.crashed && !component.timedTasks.isEmpty()) {
                        final CharArrayBuilder log = new CharArrayBuilder();
                        for (IIterator it = component.timedTasks.valueIterator(); it.hasNext();)
                            log.append(it.next()).append('\n');
                        if (!log.isEmpty()) {
                            Log.log(log, this + "' is shutdown but has " + component.timedTasks.size() + " things to do in the future", 5, "syncts");
                            Log.log((Object) (
                                "Tasks which are not yet completed before " + component.label() + ":\n" + StringUtil.mapToString(component.timedTasks, true)),
                                20,
                                "syncts");
                        }
                    }
                } catch (Throwable e1) {
                    if (e1 instanceof Error) throw (Error) e1;
                    Log.log(e1, "When calling exit handlers", 5, "syncts");
                }
            // The exit lock covers finishing the thread and notifying the waiter as one step.
            SyncTSComponent.exitLock().acquire();
            SyncTSComponent.finishThread(component, component);

            Log.log((Object) ("Internal thread '" + component.name + "' exits with status " + component.describeStatus()), 15, "syncts");
            SyncTSComponent.waiter(component).threadExited(e);
            SyncTSComponent.exitLock().release();
            throw e0;
        }

        // Normal exit: the same cleanup as the failure path, without rethrowing.
        synchronized (SyncTSComponent.threadMapLock()) {
            if (SyncTSComponent.threadMap().remove(Thread.currentThread()) != component)
                Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:781)");
        }

        if (!component.isShutdown()) {
            Log.log((Object) ("Worker thread in " + component + " exits without being shut down"), 10, "syncts");
            SyncTSComponent.shutdownWith(component, 40025);
        }
        if (!component.exitRequested)
            try {
                if (!component.crashed && !component.timedTasks.isEmpty()) {
                    final CharArrayBuilder log = new CharArrayBuilder();
                    for (IIterator it = component.timedTasks.valueIterator(); it.hasNext();)
                        log.append(it.next()).append('\n');
                    if (!log.isEmpty()) {
                        Log.log(log, this + "' is shutdown but has " + component.timedTasks.size() + " things to do in the future", 5, "syncts");
                        Log.log((Object) (
                            "Tasks which are not yet completed before " + component.label() + ":\n" + StringUtil.mapToString(component.timedTasks, true)),
                            20,
                            "syncts");
                    }
                }
            } catch (Throwable e0) {
                if (e0 instanceof Error) throw (Error) e0;
                Log.log(e0, "When calling exit handlers", 5, "syncts");
            }
        SyncTSComponent.exitLock().acquire();
        SyncTSComponent.finishThread(component, component);

        Log.log((Object) ("Internal thread '" + component.name + "' exits with status " + component.describeStatus()), 15, "syncts");
        SyncTSComponent.waiter(component).threadExited(e);
        SyncTSComponent.exitLock().release();
    }

    void initStats() {
        component.waiting = false;
        if (component.traceHook != null) component.traceHook.check(component);
        final CompoundName stats = SyncTSComponent.statsName(component).child("component");
        component.statsGroup = component.statsRoot().group(stats);
        component.sliceStat = component.statsGroup.counter("slices", 20L);
        component.waitStat = component.statsGroup.counter("waits", 20L);
        component.taskStat = component.statsGroup.counter("tasks", 20L);
        component.statsGroup.addListener(new StatsRefresher(this));
        // Both counters use the same large parameter; it is passed as given.
        approxDelayStat = component.statsGroup.counter("approxdelay", 4294967332L);
        waitOverheadStat = component.statsGroup.counter("waitoverhead", 4294967332L);
        SyncTSComponent.setTimeTracker(component, new ThreadTimeTracker(component, component.statsGroup, true));
        // The worker starts only after all counters exist, since slices record into them.
        startWorker();
    }

    static SyncTSComponent componentOf(SliceWorker worker) {
        return worker.component;
    }
}

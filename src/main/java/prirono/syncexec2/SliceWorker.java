/*
 * Runs one SyncTSComponent's task loop on its own thread. runTask maps the thread to the
 * component, sets up the stats counters and the time tracker, fires the runnable queue and then
 * loops. In each pass, computeNextSlice either gathers runnable work into toRunNow or returns how
 * long the idler should wait. runReadyTasks then runs toRunNow, followed by the delayed tasks that
 * were due by the slice start. On any exit the thread is unmapped, the component is shut down if
 * it is still running, leftover delayed tasks are logged and finished is set.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.CompoundName;
import prirono.Log;
import prirono.OctoThread;
import prirono.PipeWrapper;
import prirono.SystemClock3;
import prirono.ThrottleControl;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.util.CharArrayBuilder;
import prirono.util.StringUtil;

/**
 * The worker thread of a SyncTSComponent.
 */
public final class SliceWorker extends OctoThread {
    final SyncTSComponent component;

    SliceWorker(SyncTSComponent component) {
        super("/" + component.name);
        this.component = component;
    }

    /**
     * Set when a wait starts through startWork; the next computeNextSlice call ends that wait with
     * endIdle.
     */
    boolean sliceOpen = false;
    /**
     * Due time of the last delayed task run; the next computeNextSlice turns it into a
     * maxSliceWait sample and resets it to zero.
     */
    long lastSliceStart = 0;
    /**
     * Largest lateness of a wake-up, measured as now minus scheduledTime; it is reported to
     * waitOverheadStat and reset whenever a wait starts.
     */
    long maxDelay = 0;
    long maxSliceWait = 0;
    ThrottleControl approxDelayStat, waitOverheadStat;
    /**
     * Tasks chosen for the current slice; cleared at the start of each outer pass and drained by
     * runReadyTasks.
     */
    final CircularArrayList toRunNow = new CircularArrayList(32);
    /**
     * Time the current wait aims at, which is either the earliest delayed task or the one-unit
     * flush of low-priority tasks; zero when nothing is due.
     */
    long scheduledTime = 0;

    /**
     * Refreshes the clock and, if there is an executor, registers a WorkerDoneHook on it before
     * starting it.
     */
    private void startWorker() {
        SyncTSComponent.updateTime(component);
        if (component.executor != null) {
            component.executor.addRunnable(new WorkerDoneHook(this));
            component.executor.start();
        }
    }

    /**
     * Main loop: waits for the next slice and runs its tasks until exit is
     * requested.
     */
    private void runLoop() {
        while (!component.finished) {
            // The inner loop exits only when computeNextSlice reports ready tasks; on the exit
            // code the method returns instead.
            toRunNow.clear();
            sliceLoop:
            while (true) {
                long delay;
                synchronized (component.timeSource) {
                    // The slice state is recomputed under the timeSource lock as long as
                    // handleEventWithDelay returns true; once it returns false, the lock is
                    // released and handleTimeout gets the last delay.
                    do {
                        delay = computeNextSlice();
                        // Tasks are ready to run now
                        if (delay == Long.MIN_VALUE + 2) break sliceLoop;
                        // Complete exit
                        if (delay == Long.MIN_VALUE + 1) return;
                    } while (SyncTSComponent.getIdler(component).handleEventWithDelay(component.timeSource, delay));
                }
                SyncTSComponent.getIdler(component).handleTimeout(delay);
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
        component.claimsIdle = false;
        boolean firstTransition;
        // The clock is refreshed only once tasksStarted reaches nextClockCheck, and the threshold
        // then moves ahead. Example: with 100 tasks started and an interval of 50, the next
        // refresh comes at 150.
        if (component.tasksStarted >= SyncTSComponent.nextClockCheck(component)) {
            SyncTSComponent.updateTime(component);
            firstTransition = true;
            SyncTSComponent.setNextClockCheck(component,
                component.tasksStarted + SyncTSComponent.clockCheckInterval(component));
        } else firstTransition = false;

        if (sliceOpen) {
            // Holds because opening a slice sets nextClockCheck to tasksStarted, which forces a
            // refresh on this call.
            Assert.check(firstTransition, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:576)");
            SyncTSComponent.getScheduledTimer(component).endIdle();
            sliceOpen = false;
            // Skipped when the wait had no due time.
            if (scheduledTime != 0)
                maxDelay = Math.max(maxDelay, component.now - scheduledTime);
        }
        if (lastSliceStart != 0) {
            long sliceWait = component.now - lastSliceStart;
            maxSliceWait = Math.max(maxSliceWait, sliceWait);
            lastSliceStart = 0;
        }

        if (!component.threadSafeTasks.isEmpty()) toRunNow.transferFrom(component.threadSafeTasks);
        if (!component.readyTasks.isEmpty()) toRunNow.transferFrom(component.readyTasks);
        // Only one priority task, the first of the most urgent level, runs per slice when nothing more urgent is ready.
        if (toRunNow.isEmpty() && !component.prioritizedTasks.isEmpty())
            toRunNow.add(component.prioritizedTasks.pop());

        // Low-priority tasks run directly only within 10 units of the last flush. Example: with a
        // flush at 1000, they run at 1005 but stay queued at 1012.
        if (toRunNow.isEmpty() &&
            !component.lowPriorityTasks.isEmpty() &&
            SyncTSComponent.updateTime(component) < component.lastDeferredFlush + 10L)
        {
            toRunNow.transferFrom(component.lowPriorityTasks);
        }

        // After shutdown, with nothing to run, cleanup goes in stages. First, one ChildStopTask
        // stops every remaining handle, and the handles are removed together. On later calls a
        // StatsRefresher is queued while the tracker is open. Only then does the method signal a
        // complete exit.
        if (toRunNow.isEmpty() && component.isShutdown()) {
            if (!component.handles.isEmpty()) {
                final ShutdownComponent[] components = new ShutdownComponent[component.handles.size()];
                component.handles.values(components);
                component.handles.clear();
                toRunNow.add(new ChildStopTask(this,components));
            } else if (component.tracker != null && !component.tracker.isClosed())
                toRunNow.add(new StatsRefresher(this));
            else return Long.MIN_VALUE + 1;
            if (toRunNow.isEmpty()) return Long.MIN_VALUE + 2;
        }

        // slices counts passes that found work; sliceTotal below counts waits.
        if (!toRunNow.isEmpty()) {
            component.slices++;
            return Long.MIN_VALUE + 2;
        }

        if (!firstTransition) SyncTSComponent.updateTime(component);
        long delay;
        // With no delayed task, both the delay and scheduledTime are 0. A due time already passed
        // runs the slice at once. Example: due at 1500 with now at 1420 gives a delay of 80.
        if (component.delayedTasks.isEmpty()) {
            delay = 0;
            scheduledTime = 0;
        } else {
            scheduledTime = (Long) component.delayedTasks.oldestValue();
            if (scheduledTime > component.now)
                delay = SystemClock3.requirePositive(scheduledTime - component.now);
            else {
                component.slices++;
                return Long.MIN_VALUE + 2;
            }
        }
        // Leftover low-priority tasks move to priority level 4, and the wait is cut to 1 so that
        // they are picked up on the next pass. The flush time is recorded for the 10-unit window
        // above.
        if (!component.lowPriorityTasks.isEmpty()) {
            do {
                Runnable task = (Runnable) component.lowPriorityTasks.removeFirst();
                component.prioritizedTasks.push(4, task);
            } while (!component.lowPriorityTasks.isEmpty());
            delay = 1;
            scheduledTime = component.now + delay;
            component.lastDeferredFlush = component.now;
        }

        component.lastStarted = null;
        component.sliceTotal++;
        component.claimsIdle = true;

        // Stats
        component.sliceStat.setTotal(component.slices);
        approxDelayStat.consume(maxSliceWait);
        waitOverheadStat.consume(maxDelay);
        maxSliceWait = 0;
        maxDelay = 0;
        // Makes the first call after the wait refresh the clock.
        SyncTSComponent.setNextClockCheck(component, component.tasksStarted);
        sliceOpen = true;
        SyncTSComponent.getScheduledTimer(component).startWork(delay);
        return delay;
    }

// Scheduling

    void runReadyTasks() {
        if (component.logBudget > 0) {
            final CharArrayBuilder log = new CharArrayBuilder();
            for (IIterator it = toRunNow.iterator(); it.hasNext();)
                log.appendText("\n  ").appendObject(it.next());
            Log.log(this + " starts slice with " + toRunNow.size() + " toRunNow tasks:" + log,
                    20,
                    "syncts");
        }

        // The slice start is fixed here, so delayed tasks that fall due while the slice runs wait
        // for a later slice.
        SyncTSComponent.setTaskStart(component, component.now);
        stoploop:
        {
            while (true) {
                if (toRunNow.isEmpty()) break;
                // If the component finishes mid-slice, the remaining tasks stay in toRunNow and
                // delayed tasks are skipped.
                if (component.finished) break stoploop;
                runTask((Runnable) toRunNow.removeFirst());
            }
            while (true) {
                if (component.finished) break;
                Long firstTime = (Long) component.delayedTasks.oldestValue();
                if (firstTime == null) break;
                if (firstTime > SyncTSComponent.getTaskStart(component)) break;
                final Runnable toRun = (Runnable) component.delayedTasks.removeOldest();
                runTask(toRun);
                // Feeds the approxdelay sample taken by the next computeNextSlice.
                lastSliceStart = firstTime;
            }
        }
    }

    private void runTask(final Runnable toRun) {
        // tasksStarted drives the periodic clock refresh, and lastStarted names the running task
        // until the next wait clears it.
        component.tasksStarted++;
        component.lastStarted = toRun;
        if (component.logBudget > 0) {
            Log.log(this + " will now run '" + toRun + "'", 100, "syncts");
        }
        // An Error ends the worker. Any other throwable is logged and passed to the listener, and
        // the slice continues with the next task.
        try { toRun.run(); } catch (final Throwable e) {
            if (e instanceof Error) throw (Error) e;
            Log.log(e, "Caught in " + this + " while running " + toRun, 5, "syncts");
            SyncTSComponent.getListener(component).handleError(e);
        }
    }

    @Override
    public void runTask() {
        Log.log(
            "Internal thread '" +
                component.name + "' by developer " +
                component.label +
                " started. Native thread id is " +
                Thread.currentThread().getId(),
            15,
            "syncts");

        Throwable e = null;

        // Each thread may map to one component; an existing entry for this thread trips the
        // assertion.
        synchronized (SyncTSComponent.getAllComponentsKey()) {
            if (SyncTSComponent.getAllComponents().put(Thread.currentThread(), component) != null)
                Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:751)");
        }
        try {
            // The inner catch marks the component inactive and failed, then rethrows the throwable
            // unchecked, wrapping checked ones, so the outer catch runs the exit steps and
            // rethrows it.
            try {
                initStats();
                // From here on the worker runs: what addImmediate queued runs now, and later
                // additions run at once on this thread.
                component.runnableQueue.fireAll();
                runLoop();
            } catch (Throwable e0) {
                Log.log(e0, "When doing scheduleded work", 5, "syncts");
                component.active = false;
                component.failed = true;
                e = e0;
                if (e0 instanceof RuntimeException) throw (RuntimeException) e0;
                if (e0 instanceof Error) throw (Error) e0;
                throw new RuntimeException(e0);
            }
        } catch (Throwable e0) {
            synchronized (SyncTSComponent.getAllComponentsKey()) {
                if (SyncTSComponent.getAllComponents().remove(Thread.currentThread()) != component)
                    Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:781)");
            }

            // A worker leaving while the component is still running forces a shutdown with status
            // 40025.
            if (!component.isShutdown()) {
                Log.log("Worker thread in " + component + " exits without being shut down", 10, "syncts");
                SyncTSComponent.shutdownWithStatus(component, 40025);
            }
            // The report of leftover delayed tasks is skipped once the component has finished or
            // failed; errors while building it are only logged, unless they are Errors.
            if (!component.finished)
                try {
                    if (!component.failed && !component.delayedTasks.isEmpty()) {
                        final CharArrayBuilder log = new CharArrayBuilder();
                        for (IIterator it = component.delayedTasks.iterator(); it.hasNext();)
                            log.appendObject(it.next()).appendChar('\n');
                        if (!log.isEmpty()) {
                            Log.log(log, this + "' is shutdown but has " + component.delayedTasks.size() + " things to do in the future", 5, "syncts");
                            Log.log(
                                "Tasks which are not yet completed before " + component + ":\n" + StringUtil.mapToString(component.delayedTasks, true),
                                20,
                                "syncts");
                        }
                    }
                } catch (Throwable e1) {
                    if (e1 instanceof Error) throw (Error) e1;
                    Log.log(e1, "When calling exit handlers", 5, "syncts");
                }
            // The slow task pool gains a permit for the remaining exit steps and loses it again at
            // the end.
            SyncTSComponent.getSlowTaskPool().addPermit();
            component.finished = true;

            Log.log("Internal thread '" + component.name + "' exits with status " + component.describeStatus(), 15, "syncts");
            // Only the throwable kept by the inner catch reaches the idler's handleError.
            if (e != null) SyncTSComponent.getIdler(component).handleError(e);
            SyncTSComponent.getSlowTaskPool().removePermit();
            throw e0;
        }

        // Reached only when runLoop returns normally; the same exit steps as in the catch above
        // follow.
        synchronized (SyncTSComponent.getAllComponentsKey()) {
            if (SyncTSComponent.getAllComponents().remove(Thread.currentThread()) != component)
                Assert.check(false, "prirono.syncexec2.SyncTSComponent.java(SyncTSComponent.java:781)");
        }

        if (!component.isShutdown()) {
            Log.log("Worker thread in " + component + " exits without being shut down", 10, "syncts");
            SyncTSComponent.shutdownWithStatus(component, 40025);
        }
        if (!component.finished)
            try {
                if (!component.failed && !component.delayedTasks.isEmpty()) {
                    final CharArrayBuilder log = new CharArrayBuilder();
                    for (IIterator it = component.delayedTasks.iterator(); it.hasNext();)
                        log.appendObject(it.next()).appendChar('\n');
                    if (!log.isEmpty()) {
                        Log.log(log, this + "' is shutdown but has " + component.delayedTasks.size() + " things to do in the future", 5, "syncts");
                        Log.log(
                            "Tasks which are not yet completed before " + component + ":\n" + StringUtil.mapToString(component.delayedTasks, true),
                            20,
                            "syncts");
                    }
                }
            } catch (Throwable e0) {
                if (e0 instanceof Error) throw (Error) e0;
                Log.log(e0, "When calling exit handlers", 5, "syncts");
            }
        SyncTSComponent.getSlowTaskPool().addPermit();
        component.finished = true;

        Log.log("Internal thread '" + component.name + "' exits with status " + component.describeStatus(), 15, "syncts");
        if (e != null) SyncTSComponent.getIdler(component).handleError(e);
        SyncTSComponent.getSlowTaskPool().removePermit();
    }

    /**
     * Must run before runLoop. It creates the tracker and counters that computeNextSlice updates,
     * sets the timer that receives startWork and endIdle, and then starts the executor.
     */
    void initStats() {
        component.claimsIdle = false;
        final CompoundName stats = SyncTSComponent.getFactory(component).withType("component");
        component.tracker = new PipeWrapper(stats, component.getContextServiceLazy());
        component.sliceStat = component.tracker.counter("slices", 20L);
        component.startStat = component.tracker.counter("waits", 20L);
        component.taskStat = component.tracker.counter("tasks", 20L);
        component.tracker.addListener(new StatsRefresher(this));
        approxDelayStat = component.tracker.counter("approxdelay", 4294967332L);
        waitOverheadStat = component.tracker.counter("waitoverhead", 4294967332L);
        SyncTSComponent.setScheduledTimer(component, new ThreadTimeTracker(component, component.tracker, true));
        startWorker();
    }

    static SyncTSComponent componentOf(SliceWorker worker) {
        return worker.component;
    }
}

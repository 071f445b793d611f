/*
 * Base operation that starts once and tracks what it schedules on its SyncTSComponent. It is built
 * in status 10003; start() moves it to 10000 and calls the doStart hook, and in any other status
 * start does nothing. scheduleRunnable and scheduleRunnableWithId record each runnable in an
 * insertion-ordered set, scheduleTimeout reuses one shutdown runnable with Outcome.TIMEOUT, and
 * cleanup cancels all of them. startOperation attaches a child, hooks its completion and starts
 * it.
 */
package prirono.syncexec2;

import prirono.SocketSystem;
import prirono.TimeSource;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;

/**
 Operation that runs on a SyncTSComponent and keeps track of the runnables
 it schedules there, so they can be cancelled on cleanup.
 */

public class TimedOperation extends ShutdownableComponent implements Operation, Attempt {
    /**
     * Created lazily with room for 4; a runnable stays in it until cancelScheduled, and
     * removeRunnable2 does not take it out.
     */
    private InsertionOrderSet pendingRunnables;
    /**
     * One TIMEOUT shutdown runnable, created by the first scheduleTimeout and scheduled again on
     * later calls.
     */
    private Runnable timeoutRunnable;

    public TimedOperation(final SyncTSComponent epoll) {
        super(epoll);
        // Replaces the inherited 10000, so isStarted is false until start() runs.
        status = 10003;
    }

    @Override
    protected void cleanup() {
        // Cancels every runnable still tracked, whether or not it has already run.
        if (pendingRunnables != null) {
            IIterator i = pendingRunnables.rawIterator();
            Runnable run;
            while (i.hasNext()) {
                run = (Runnable) i.next();
                this.component.cancelRunnable(run);
            }
        }
        if (timeoutRunnable != null) {
            this.component.cancelRunnable(timeoutRunnable);
        }
    }

    /**
     Schedules a runnable on the component after @p delay and tracks it
     so it is cancelled on cleanup. Does nothing once shut down.
     */

    protected final void scheduleRunnable(long delay, Runnable run) {
        // Once shut down nothing is scheduled, so no runnable outlives the cleanup that would
        // cancel it.
        if (isShutdown()) {
            return;
        }
        if (pendingRunnables == null) {
            pendingRunnables = new InsertionOrderSet(4);
        }
        pendingRunnables.add(run);
        this.component.schedule(delay, run);
    }

    /**
     Same as scheduleRunnable but passes @p id to the component.
     */
    protected final void scheduleRunnableWithId(long delay, int id, Runnable run) {
        if (isShutdown()) {
            return;
        }
        if (pendingRunnables == null) {
            pendingRunnables = new InsertionOrderSet(4);
        }
        pendingRunnables.add(run);
        this.component.scheduleAfter(delay, id, run);
    }

    /**
     * Drops the runnable on the component but leaves it in the tracked set.
     */
    protected final void removeRunnable2(Runnable run) {
        this.component.dropRunnable(run);
    }

    /**
     Test for if runnable is scheduled or not.
     */
    protected final boolean hasRunnable(Runnable run) {
        return this.component.isScheduled(run);
    }

    protected final void cancelScheduled(Runnable run) {
        if (pendingRunnables != null) {
            pendingRunnables.remove(run);
        }
        this.component.cancelRunnable(run);
    }

    public final void scheduleTimeout(final int milliSeconds) {
        if (isShutdown()) {
            return;
        }
        if (timeoutRunnable == null) {
            timeoutRunnable = shutdownRunnable(Outcome.TIMEOUT);
        }
        this.component.schedule(milliSeconds, timeoutRunnable);
    }

    /**
     * The same as scheduleTimeout.
     */
    public void setTimeout(final int milliSeconds) {
        scheduleTimeout(milliSeconds);
    }

    /**
     * A closed operation takes no more work: it is shut down.
     */
    public boolean isClosed() {
        return isShutdown();
    }

    public final void cancelTimeout() {
        if (timeoutRunnable != null) {
            cancelScheduled(timeoutRunnable);
        }
    }

    protected final void startOperation(Operation child, Runnable toSchedule, Runnable afterOperation) {
        shutdownIfIdle();
        // attachChild returns without attaching if the child has already shut down.
        attachChild(child);
        // Registered before start(), so the completion is already in place if the child finishes
        // inside start().
        child.registerRunnable(new CompletionRunnable(this, child, toSchedule, afterOperation));
        child.start();
    }

    protected final void startOperationNamed(Operation child, Runnable toSchedule, final String info) {
        // Like startOperationWith, but the follow-up is followStatusLogged(child, info).
        startOperation(child, toSchedule, followStatusLogged(child, info));
    }

    protected final void startOperationWith(Operation child, Runnable toSchedule) {
        startOperation(child, toSchedule, followStatus(child));
    }

    protected final Runnable wrapCompletion(Operation child, final Runnable callback) {
        return new AttemptRunnable(this, child, callback);
    }

    public final TimeSource getSource() {
        return component.getTimeSource();
    }

    public final SocketSystem getSink() {
        return component.getSocketSystem();
    }

    protected void doStart() {
    }

    public final void start() {
        // Only the initial status may start; a second call, or a call after shutdown, does
        // nothing.
        if (status != 10003) {
            return;
        }
        // setStatusCode changes the status only while the current one is a running status.
        setStatusCode(10000);
        doStart();
    }

    public final boolean isStarted() {
        // Any status but 10003 counts as started, shut-down ones included.
        if (status != 10003) {
            return true;
        } else {
            return false;
        }
    }

    static Signal getSignal(TimedOperation op) {
        return op.currentSignal();
    }
}

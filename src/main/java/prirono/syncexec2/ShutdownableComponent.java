package prirono.syncexec2;

import prirono.Assert;
import prirono.Log;

/**
 Component with a queue of runnables that is run once when the component shuts down.
 */

public class ShutdownableComponent extends ComponentOperation implements ChildCompletable {

    private final RunnableQueue queue = new RunnableQueue();

    public ShutdownableComponent(SyncTSComponent parent) {
        super(parent);
        queue.addRunnable(new CleanupRunnable(this));
    }

    /**
     Queues @p run to be run on shutdown; runs it at once if the queue
     has already been run.
     */

    protected boolean queueRunnable(final Runnable run) {
        return queue.addRunnable(run);
    }

    /**
     Like queueRunnable(), but queues @p run only once.
     */

    public final boolean registerRunnable(final Runnable run) {
        return queue.addRunnableUnique(run);
    }

    /**
     Only removes the runnable from the queue, without running it.
     */

    protected final boolean unregisterRunnable(final Runnable run) {
        return queue.removeRunnable(run);
    }

    public final boolean removeRunnable(Runnable runnable) {
        return unregisterRunnable(runnable);
    }

    public final boolean addRunnable(Runnable runnable) {
        return queueRunnable(runnable);
    }

    protected final boolean dequeue(Runnable runnable) {
        return unregisterRunnable(runnable);
    }

    protected boolean enqueueShutdown(ShutdownNotifier notify) {
        Runnable run = new DetachRunnable(this, notify);
        return queueRunnable(run);
    }

    /**
     Attaches a child to this component; when the child shuts down,
     its detach runnable is unregistered again.

     @returns true without attaching if the child is already shut down.
     */

    protected boolean attachChild(Completable child) {
        // A child that is already shut down would run the detach runnable at once, so nothing is
        // attached.
        if (child.isShutdown()) {
            return true;
        }

        Runnable detach = new DetachRunnable(this, child);
        // The child unregisters the detach runnable from this queue when it finishes, so a
        // finished child does not stay attached here.
        child.registerRunnable(new UnregisterRunnable(this, detach, null));

        return queueRunnable(detach);
    }

    protected boolean attachChild(ChildCompletable child) {
        return attachChild((Completable) child);
    }

    /**
     shortcut to
     <code> attachChild(child) ; attachWatcher(child, false, why)</code>
     */

    protected final void attachChildNamed(final Completable child, final String why) {
        attachChild(child);
        attachWatcher(child, false, why);
    }

    protected void attachChildWatched(ChildCompletable child) {
        attachChildNamed((Completable) child, "\ueecc");
    }

    protected void attachChildNamed(ChildCompletable child, String why) {
        attachChildNamed((Completable) child, why);
    }

    /**
     shortcut to
     <code> detachChild(child)</code> and removing the watcher from the child
     */

    protected final void detachAndUnregister(Completable child) {
        // Watchers are matched by equality, so a new EssentialShutdownRunnable with the same
        // parent and child finds the registered one.
        detachChild(child);
        EssentialShutdownRunnable done = new EssentialShutdownRunnable(this, child, "\ueecc");
        child.removeRunnable(done);
    }

    /**
     shortcut to
     <code> foreach child: attachChildNamed(child, why)</code>
     */

    protected final void attachAll(final ChildCompletable[] children) {
        for (int i = 0; i < children.length; i++) {
            attachChildNamed(children[i], "\uee11");
        }
    }

    /**
     Registers a watcher on the child; if it was registered and
     @p enqueueIfAttached is set, it is also queued here.
     */

    private void attachWatcher(Completable child, boolean enqueueIfAttached, String why
    ) {
        EssentialShutdownRunnable run = new EssentialShutdownRunnable(this, child, why);
        // Queued here only when the child accepted it; a false result means a duplicate or an
        // already shut down child, where it has already run.
        if (child.registerRunnable(run)) {
            if (enqueueIfAttached) {
                queueRunnable(run);
            }
        }
    }

    protected void attachWaitingChild(Completable child) {
        attachWatcher(child, true, "\ueecc");
    }

    /**
     Removes the watcher from the child and from this component's queue.
     */

    protected final void unregisterChild(Completable child) {
        EssentialShutdownRunnable run = new EssentialShutdownRunnable(this, child, null);
        child.removeRunnable(run);
        unregisterRunnable(run);
    }

    /**
     Detaches child from this component.
     Returns false if the child was not attached.
     */

    protected boolean detachChild(Completable child) {
        Runnable detach = new DetachRunnable(this, child);
        child.removeRunnable(new UnregisterRunnable(this, detach, null));
        return unregisterRunnable(detach);
    }

    protected Object adjustShutdownResult(int statusCode,
                                          Object result
    ) {
        return onClose(statusCode, result);
    }

    protected void beforeRun() {
        onStop();
    }

    protected void cleanup() {
    }

    /**
     Hook that RefreshRunnable calls; a component that can renew its state overrides it, like
     cleanup().
     */
    protected void refresh() {
    }

    protected void afterRun() {
        onShutdown();
    }

    @Override
    protected final boolean shutdown(final int statusCode,
                                    final Object result) {
        // A code that is not a shutdown code is logged and replaced by 40025.
        shutdownIfIdle();
        int adjust = statusCode;
        if (!StatusCodes.isShutdown(adjust)) {
            Log.log("Not a shutdown status code: " + StatusCodes.nameOf(adjust) + ".", 5, "ImmShutdwn");
            adjust = 40025;
        }

        // A second shutdown returns false and leaves the first status in place.
        if (StatusCodes.isShutdown(status)) {
            return false;
        }
        Object realResult = adjustShutdownResult(adjust, result);
        // adjustShutdownResult may shut the component down again; once that nested call has run
        // the queue, this call stops.
        if (StatusCodes.isShutdown(status)) {
            // the status may have changed while the result was adjusted
            if (queue.isConsumed()) {
                return true;
            }
        } else {
            // The adjusted result must keep the same DONE or not-DONE outcome as the one passed
            // in.
            if ((realResult == Outcome.DONE)
                    != (result == Outcome.DONE)) {
                Assert.expect(false, "prirono.syncexec2.shutdown.ImmShutdown.java(ImmShutdown.java:299)");
            }

            storeStatus(adjust, realResult);
        }

        beforeRun();

        // Every queued runnable, including cleanup, runs exactly once; runnables added later run
        // at once.
        queue.run();

        afterRun();

        return true;
    }

    /**
     Changes the status while the component is running.
     The new status must be a running status; otherwise the current one is kept.
     Returns the previous status.
     */

    protected int setStatusCode(final int statusCode) {
        if (!StatusCodes.isRunning(statusCode)) {
            Log.log("Not a running status " + StatusCodes.nameOf(statusCode), 5, "ImmShutdwn");
            return this.status;
        }
        // Once the component is no longer running, the status is kept and the current one is
        // returned.
        if (isRunning()) {
            int prevStatus = this.status;
            this.status = statusCode;
            return prevStatus;
        } else {
            return this.status;
        }
    }

    public final boolean isDone() {
        return isShutdown();
    }
}

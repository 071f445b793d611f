package prirono.syncexec2;

import prirono.Assert;
import prirono.Log;
import prirono.Waitable;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.SimpleList;

/**
 * Shutdown handler making sure its shutdown is processed exactly once.
 * All state is guarded by the lock.
 *
 * Shutdown hooks run once the handler is shut down and no shutdown blocks
 * remain. Stop listeners run once, when the shutdown is performed.
 */
public class ShutdownHandler extends ShutdownStatus implements ChildRegistry, SyncMarker {
    /**
     * Does not change.
     */
    protected final Waitable lock;
    /** A null value indicates that the shutdown hooks have run */
    private SimpleList shutdownHooks;
    /** A null value indicates that the final result has been delivered */
    private SimpleList stopListeners;
    /**
     * Number of outstanding shutdown blocks plus any stop-listener run in progress; hooks wait
     * until it is zero.
     */
    private int allowCount = 0;
    /**
     * Ids currently blocking shutdown; each id may block at most once at a time.
     */
    private final InsertionOrderSet allowIds;

    {
        shutdownHooks = new SimpleList(7);
        stopListeners = new SimpleList(7);
        allowCount = 0;
        allowIds = new InsertionOrderSet();
    }

    @Override
    public final String describeStatus() {
        synchronized (lock) { return super.describeStatus(); }
    }

    @Override
    public final Object getResult() {
        synchronized (lock) { return super.getResult(); }
    }

    /**
     * Hooks run outside the lock so they may call back into this handler; nulling the list under
     * the lock ensures a single run.
     */
    private void runHooks() {
        SimpleList hooks;
        synchronized (lock) {
            // Hooks wait for both the shutdown and the release of every block; the last unblock or
            // the end of performShutdown triggers them.
            if (!isShutdown() || 0 < allowCount) return;
            if (shutdownHooks == null) return;
            hooks = shutdownHooks;
            shutdownHooks = null;
        }
        IIterator it = hooks.elements();
        while (it.hasNext()) {
            Runnable runnable = (Runnable) it.next();
            runnable.run();
        }
    }

    /**
     * Read without the lock, so a caller may see a stale value.
     */
    public final boolean isDone() { return shutdownHooks == null; }

    /**
     * The first call wins and records the signal; later calls return without running listeners or
     * changing the signal.
     */
    protected final void runStopListeners(Signal signal) {
        SimpleList listeners;
        synchronized (lock) {
            if (stopListeners == null) return;
            listeners = stopListeners;
            stopListeners = null;
            this.stopSignal = signal;
        }
        IIterator it = listeners.elements();
        while (it.hasNext()) {
            DisposableRunnable cr = (DisposableRunnable) it.next();
            cr.run();
        }
    }

    /**
     * @return false if already shut down, otherwise true and shutdown hooks
     *         wait until the id is released
     */
    protected final boolean blockShutdown(Object id) {
        synchronized (lock) {
            // Once shut down, no new block is accepted, so hooks cannot be held back after the
            // fact.
            if (isShutdown()) return false;
            allowCount++;
            if (!allowIds.add(id)) Assert.check(false, "id exists: " + id);
        }

        return true;
    }

    protected final void unblockShutdown(Object id) {
        synchronized (lock) {
            // Removal is checked before the count, so an unknown id still reaches the count check
            // below.
            if (!allowIds.remove(id)) Assert.check(false, "id did not exists when allowing: " + id);

            // Guards against the count going negative, which would let hooks run while blocks are
            // outstanding.
            if (allowCount <= 0) {
                Log.log("Cannot allow shutdown", 5, "MTShutdn");
                return;
            }
            allowCount--;
        }
        // Called outside the lock; it runs the hooks only if this was the last block and shutdown
        // has happened.
        runHooks();
    }

    protected final int setStatus(int status) {
        // Only running codes are accepted; anything else is logged and leaves the status
        // unchanged.
        if (!StatusCodes.isRunningCode(status)) {
            Log.log("Not a running status " + StatusCodes.describe(status), 5, "MTShutdn");
            return this.statusCode;
        }

        synchronized (lock) {
            // Once shut down the status is not changed; the current code is returned either way.
            if (isShutdown()) return this.statusCode;

            int prev = this.statusCode;
            this.statusCode = status;
            return prev;
        }
    }

    /** Lets subclasses replace the result stored on shutdown. */
    protected Object adjustResult(int status, Object result) { return result; }
    /** Called after the stop listeners have run. */
    protected final void afterShutdown() { }

    /**
     * Non-shutdown status codes are replaced by 40025.
     */
    @Override
    protected final boolean performShutdown(int status,
                                      Object result)
    {
        if (!StatusCodes.isShutdownCode(status)) {
            Log.log("Not a shutdown status " + StatusCodes.describe(status), 5, "MTShutdn");
            status = 40025;
        }
        synchronized (lock) {
            if (isShutdown()) return false;
            
            // adjustResult runs under the lock and may shut this handler down itself, hence the
            // second isShutdown check.
            Object adjResult = adjustResult(status, result);
            // If the subclass already shut down and its listeners ran, there is nothing left to
            // do.
            if (isShutdown()) { if (this.stopListeners == null) return true; } 
            else {
                // A subclass may not turn a default result into a non-default one or the reverse.
                if ((adjResult == Results.DEFAULT) != (result == Results.DEFAULT))
                    Assert.check(false, "prirono.syncexec2.shutdown.MTEvtShutdown.java(MTEvtShutdown.java:479)");
                setShutdownState(status, adjResult);
            }
            wakeAll();
            // Acts as a temporary block so the hooks cannot run while stop listeners are still
            // running.
            allowCount++;
        }
        runStopListeners(stopSignal);
        synchronized (lock) { allowCount--; }
        afterShutdown();
        // Listeners run first, then afterShutdown, then hooks, and only if no other blocks remain.
        runHooks();
        return true;
    }

    public final boolean addRunnable(DisposableRunnable runnable) {
        synchronized (lock) {
            // Before the hooks have run the runnable is stored; afterwards it runs at once on the
            // caller's thread and false is returned.
            if (shutdownHooks != null) { shutdownHooks.add(runnable); return true; }
        }
        runnable.run();
        return false;
    }

    public final boolean removeRunnable(DisposableRunnable runnable) {
        synchronized (lock) {
            // After the hooks have run, removal is a no-op and returns false.
            if (shutdownHooks != null) { shutdownHooks.remove(runnable); return true; }
        }
        return false;
    }

    public ShutdownHandler() { lock = Waitable.create(this); }

    public ShutdownHandler(Waitable lock) {
        this.lock = lock;
    }

    /**
     * True once the shutdown hooks have run; the same as isDone.
     */
    public final boolean isShutdownComplete() { return isDone(); }
}

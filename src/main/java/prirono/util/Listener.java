package prirono.util;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.InsertionOrderSet;

/**
 * A set of runnables that are all run when the listener fires. A one-shot listener fires only
 * once; a runnable added after that is run at once.
 */
public final class Listener implements Runnable {

    private InsertionOrderSet listeners;
    private final boolean oneShot;

    public Listener(final boolean oneShot) {
        this.listeners = new InsertionOrderSet(4);
        this.oneShot = oneShot;
    }

    public Listener() {
        this(false);
    }

    public void addListener(final Runnable op) {
        synchronized (this) {
            // Once a one-shot listener has fired, listeners is null and the runnable is run at
            // once, outside the lock.
            if (!oneShot || listeners != null) {
                listeners.add(op);
                return;
            }
        }
        op.run();
    }

    /** Same as {@link #addListener(Runnable)}. */
    public void add(final Runnable op) {
        addListener(op);
    }

    public void removeListener(final Runnable op) {
        synchronized (this) {
            if (listeners != null) {
                listeners.remove(op);
            }
        }
    }

    /** Runs every runnable added so far, outside the lock, in the order they were added. */
    public void fireAll() {
        final CircularArrayList snapshot;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            snapshot = new CircularArrayList(listeners.keys(), false);
            if (oneShot) {
                listeners = null;
            }
        }
        RunnableUtil.runAllIndexed(snapshot);
    }

    public void run() {
        fireAll();
    }

    @Override
    public String toString() {
        synchronized (this) {
            if (listeners == null) {
                return "Listener(" + oneShot + ",fired)";
            }
            return "Listener(" + oneShot + "," + listeners.size() + ")";
        }
    }
}

package prirono;

import prirono.syncexec2.RunnableQueue;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;

/**
 * Base of the channels that a selector drives. It keeps
 * <ul>
 * <li>the listeners: the reader (told through cancel() when it can read) and the writer (told
 * through release() when it can write); attaching null closes that side for good;</li>
 * <li>the interest set ("size") given to the selector: bits 2 (connect), 4 (read) and 8 (write),
 * added by the operations that want to be called again; onBytes tells of each change;</li>
 * <li>the ready set, given by the selector through signal(int) and dispatched to the listeners by
 * process(); a ready set of -1 means the selector closes and wakes every listener;</li>
 * <li>free state flags for subclasses (getFlags/setFlags); onStateChanged tells a subclass when
 * the listeners change.</li>
 * </ul>
 * Its own completion (a close result and the listeners run on it) serves channels without other
 * state; connections that keep their own outcome override those methods.
 */
public abstract class BaseChannel {

    /** Interest in accept readiness, which a listening channel's reader is told of. */
    static final int ACCEPT = 1;
    /** Interest in connect readiness. */
    static final int CONNECT = 2;
    /** Interest in read readiness. */
    static final int READ = 4;
    /** Interest in write readiness. */
    static final int WRITE = 8;

    protected final SyncTSComponent component;

    private Cancellable reader;
    private StreamLink writer;
    private boolean inputClosed;
    private boolean outputClosed;
    private boolean detached;

    private int size;
    private int ready;
    private int flags;

    private final RunnableQueue closeListeners = new RunnableQueue();
    private Object closeResult;

    protected BaseChannel(SyncTSComponent component) {
        this.component = component;
    }

    public final SyncTSComponent getComponent() {
        return component;
    }

    // ---- listeners

    /**
     * Sets the reader; null closes the input side.
     */
    public final void attachInput(Cancellable listener) {
        final int prev = listenerBits();
        if (listener == null) {
            inputClosed = true;
        }
        reader = inputClosed ? null : listener;
        changed(prev);
    }

    /**
     * Sets the writer; null closes the output side.
     */
    public final void attachOutput(StreamLink listener) {
        final int prev = listenerBits();
        if (listener == null) {
            outputClosed = true;
        }
        writer = outputClosed ? null : listener;
        changed(prev);
    }

    public final boolean isOutputOpen() {
        return !outputClosed;
    }

    public final boolean isInputOpen() {
        return !inputClosed;
    }

    public final boolean isReadInterested() {
        return reader != null;
    }

    public final boolean isWriteInterested() {
        return writer != null;
    }

    /**
     * Drops both listeners; the channel tells nobody any more.
     */
    public void release() {
        final int prev = listenerBits();
        reader = null;
        writer = null;
        changed(prev);
    }

    /**
     * Leaves the component: the listeners, which belong to it, are dropped and no operation may
     * be called on this channel there any more.
     */
    public void detach() {
        detached = true;
        release();
    }

    /**
     * Fails if the channel has been detached from its component.
     */
    protected final void checkCaller(String operation) {
        if (detached) {
            Assert.check(false, operation + " called on " + this + " after it was detached");
        }
    }

    // ---- interest and readiness

    /**
     * @return the interest set given to the selector
     */
    public final int getSize() {
        return size;
    }

    /**
     * Adds bits to the interest set.
     */
    protected final void addInterest(int bits) {
        final int prev = listenerBits();
        final int old = size;
        size |= bits;
        if (size != old) {
            onBytes(size);
        }
        if (listenerBits() != prev) {
            onStateChanged(prev);
        }
    }

    /**
     * Called when the interest set changed.
     */
    protected void onBytes(int newSize) {
    }

    /**
     * Called when the listeners or the interest changed, with the bits before the change: READ
     * while a reader was set, WRITE while a writer was set, and the interest set.
     */
    protected void onStateChanged(int prevBits) {
    }

    /**
     * Takes the ready set from the selector; -1 means everything, as when the selector closes.
     */
    public final void signal(int readyOps) {
        ready |= readyOps;
    }

    /**
     * Takes the result of the selector closing: the channel closes with it.
     */
    public final void signal(Object result) {
        acceptOutcome(result instanceof Signal ? (Signal) result : Signal.CLOSE);
    }

    /**
     * Tells the listeners what the last ready set allows, and removes the bits served from the
     * interest set; the operations they run add their interest again.
     */
    public final void process() {
        final int r = ready;
        ready = 0;
        if (r == 0) {
            return;
        }
        final int old = size;
        size &= ~r;
        if (size != old) {
            onBytes(size);
        }
        if ((r & (WRITE | CONNECT)) != 0 && writer != null) {
            writer.release();
        }
        if ((r & (READ | ACCEPT)) != 0 && reader != null) {
            reader.cancel();
        }
    }

    // ---- state flags

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int newFlags) {
        flags = newFlags;
    }

    // ---- completion of a channel that has no other

    public boolean addListener(Runnable listener) {
        return closeListeners.addRunnableUnique(listener);
    }

    public boolean removeListener(Runnable listener) {
        return closeListeners.removeRunnable(listener);
    }

    public boolean isFinished() {
        return closeListeners.isConsumed();
    }

    public boolean hasOutcome() {
        return closeResult != null;
    }

    public Object getOutcome() {
        return closeResult;
    }

    /**
     * @return 10000 while open, otherwise the status code of the close result
     */
    public int getTimeout() {
        if (closeResult instanceof Signal) {
            return ((Signal) closeResult).getStatusCode();
        }
        return closeResult == null ? 10000 : 40001;
    }

    public String describe() {
        return closeResult == null ? "Running" : closeResult.toString();
    }

    public void acceptOutcome(Signal signal) {
        if (closeResult == null) {
            closeResult = signal;
            closeListeners.run();
        }
    }

    // ---- the Completable view of the above

    public final boolean addRunnable(Runnable runnable) {
        return addListener(runnable);
    }

    public final boolean registerRunnable(Runnable runnable) {
        return addListener(runnable);
    }

    public final boolean removeRunnable(Runnable runnable) {
        return removeListener(runnable);
    }

    public final boolean isShutdownComplete() {
        return isFinished();
    }

    public final boolean isShutdown() {
        return hasOutcome();
    }

    /**
     * True while the channel still runs, as for the operations.
     */
    public final boolean isStillRunning() {
        return !hasOutcome();
    }

    public final boolean isStarted() {
        return true;
    }

    public final int getStatusCode() {
        return getTimeout();
    }

    public final String describeStatus() {
        return describe();
    }

    public final Object getResult() {
        return getOutcome();
    }

    public final void stop() {
        acceptOutcome(Signal.NORMAL);
    }

    public final void stop(Signal signal) {
        acceptOutcome(signal);
    }

    public final void stopWith(Signal signal) {
        acceptOutcome(signal);
    }

    public final void finish(Signal signal) {
        acceptOutcome(signal);
    }

    /**
     * The owner shuts down: the channel closes.
     */
    public final void notifyShutdown() {
        acceptOutcome(Signal.CLOSE);
    }

    private int listenerBits() {
        return (reader != null ? READ : 0) | (writer != null ? WRITE : 0) | size;
    }

    private void changed(int prev) {
        if (listenerBits() != prev) {
            onStateChanged(prev);
        }
    }

    /**
     * Takes the reader off if it is the given one (any reader for null) without closing the input
     * side: nobody is told of data until a reader is set again.
     */
    public final void detachInput(Cancellable listener) {
        if (listener != null && reader != listener) {
            return;
        }
        final int prev = listenerBits();
        reader = null;
        changed(prev);
    }

    /**
     * Takes the writer off if it is the given one (any writer for null) without closing the
     * output side.
     */
    public final void detachOutput(StreamLink listener) {
        if (listener != null && writer != listener) {
            return;
        }
        final int prev = listenerBits();
        writer = null;
        changed(prev);
    }
}

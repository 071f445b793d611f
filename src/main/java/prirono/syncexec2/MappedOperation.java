/*
 * Extends TimedOperation so the read listeners and stream links it adds to child streams are
 * remembered per child in AttemptRegistration trackers. The bind methods add the registration on
 * the child and record it; the unbind methods remove it and clear the record. cleanup notifies
 * every tracker before the inherited cleanup cancels scheduled runnables, and addCleanup puts
 * extra work on the shutdown queue.
 */
package prirono.syncexec2;

import prirono.ByteStream;
import prirono.Cancellable;
import prirono.DataChannel;
import prirono.StreamLink;
import prirono.collections.util.HashMap;

/**
 An operation that remembers the listeners and handlers it registers on its children.
 */

public abstract class MappedOperation extends TimedOperation {
    /**
     * Created lazily with room for 4 entries; null when nothing has been tracked, and set to null
     * again by cleanup.
     */
    private HashMap trackers; // child -> AttemptRegistration

    public MappedOperation(SyncTSComponent component) {
        super(component);
    }

    /**
     Registers @p onCanceled on the child and remembers it.
     */

    protected final void bindListener(
            ByteStream child, Cancellable onCanceled) {
        child.addReadListener(onCanceled);
        getOrCreateTracker(child).listener = onCanceled;
    }

    /**
     Registers @p handler on the child and remembers it.
     */

    protected final void bindHandler(DataChannel child,
                                     StreamLink handler) {
        child.addListener(handler);
        getOrCreateTracker(child).handler = handler;
    }

    /**
     * Goes through getOrCreateTracker too, so unbinding from a child with no tracker makes one.
     */
    protected final void unbindListener(ByteStream child, Cancellable onCanceled) {
        child.removeReadListener(onCanceled);
        getOrCreateTracker(child).listener = null;
    }

    protected final void unbindHandler(DataChannel child,
                                       StreamLink handler) {
        child.removeListener(handler);
        getOrCreateTracker(child).handler = null;
    }

    /**
     * On the first call only the map is created and no lookup is done; later calls return the
     * child's tracker or make a new one.
     */
    private AttemptRegistration getOrCreateTracker(ChildCompletable child) {
        if (trackers == null) {
            trackers = new HashMap(4);
        } else {
            AttemptRegistration tracker;
            tracker = (AttemptRegistration) trackers.get(child);
            if (tracker != null) {
                return tracker;
            }
        }
        return new AttemptRegistration(this, child);
    }

    /**
     Releases all registrations before the inherited cleanup runs.
     */

    @Override
    protected void cleanup() {
        // Loops until the field stays null: each pass nulls it before notifying, so trackers that
        // appear during notification are handled on a later pass.
        while (trackers != null) {
            // A single entry takes this path and needs no array.
            if (trackers.size() == 1) {
                AttemptRegistration tracker = (AttemptRegistration) trackers.getFirstValue();
                trackers = null;
                tracker.notifyQueued();
            } else {
                AttemptRegistration[] array
                        = new AttemptRegistration[trackers.size()];
                trackers.values(array);
                trackers = null;
                AttemptRegistration[] array2 = array;
                for (int i = 0, size = array.length; i < size; i++) {
                    array2[i].notifyQueued();
                }
            }
        }
        // Runs after the trackers are handed off, so scheduled runnables are cancelled last.
        super.cleanup();
    }

    /**
     Runs @p cleanup once, when this operation shuts down.
     */

    protected final boolean addCleanup(Cleanup cleanup) {
        // Through the shutdown queue, a cleanup added after shutdown runs at once instead of being
        // queued.
        return queueRunnable(cleanup);
    }

    static HashMap getTrackers(MappedOperation op) {
        return op.trackers;
    }
}

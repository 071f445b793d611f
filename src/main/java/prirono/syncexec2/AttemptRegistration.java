package prirono.syncexec2;

import prirono.ByteStream;
import prirono.Cancellable;
import prirono.DataChannel;
import prirono.StreamLink;
import prirono.collections.util.HashMap;

/**
 * What an operation has registered on one child: a read listener and a stream handler. It enters
 * itself in the owner's map on creation, and notifyQueued takes both registrations off the child
 * again.
 */
public final class AttemptRegistration
{
    final MappedOperation owner;
    private final ChildCompletable child;
    /** The read listener registered on the child, or null. */
    Cancellable listener;
    /** The stream handler registered on the child, or null. */
    StreamLink handler;

    AttemptRegistration(MappedOperation owner, ChildCompletable child) {
        this.owner = owner;
        this.child = child;
        HashMap trackers = MappedOperation.getTrackers(owner);
        if (trackers != null) {
            trackers.put(child, this);
        }
    }

    /**
     * Removes whatever is still registered on the child.
     */
    void notifyQueued() {
        if (listener != null) {
            final Cancellable l = listener;
            listener = null;
            ((ByteStream) child).removeReadListener(l);
        }
        if (handler != null) {
            final StreamLink h = handler;
            handler = null;
            ((DataChannel) child).removeListener(h);
        }
    }

    @Override
    public String toString() {
        return "Registration of " + owner + " on " + child;
    }
}

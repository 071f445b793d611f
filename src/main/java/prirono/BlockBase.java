package prirono;

import prirono.collections.util.ObjectComparator;

/**
 * A work item of a Balancer. The balancer keeps the queue flags and timings here; every
 * connection that holds the item has one SequenceSlot for it, chained from buffer.
 */
public abstract class BlockBase {

    /**
     * Orders items by sortKey, then by sequence.
     */
    public static final ObjectComparator ORDER = new SortKeyComparator();

    /** Primary order of the queue; lower goes first. */
    int sortKey;
    /** Secondary order of the queue, set when the item is queued. */
    int sequence;

    /** The balancer the item is attached to, null before attach and after release. */
    Balancer balancer;
    /** Serial number given by the balancer on attach. */
    int serial;
    int attempts;
    /** Times the item had to be sent again. */
    int retries;

    boolean queued;
    boolean finished;
    boolean completed;
    boolean rescheduleRequested;
    boolean panicked;
    /** Set when nobody waits for the item any more. */
    boolean abandoned;

    /** Milliseconds after the balancer's start when the item was first sent; MAX_VALUE before. */
    int startTime = Integer.MAX_VALUE;

    int activeCount;
    /** Number of connections holding the item. */
    int refCount;

    /** The first of the slots of the connections holding the item. */
    InsertedNode buffer;

    protected BlockBase() {
    }

    /**
     * @return true if the item can be sent now
     */
    abstract boolean isReady();

    /**
     * @return the cost of the item, such as its size in bytes
     */
    abstract int cost();

    /**
     * @return true once the item is done and needs no more sending
     */
    boolean isResolved() {
        return this.finished;
    }

    /**
     * A panicked item that is not done goes back into the queue after dispatch, so another
     * connection may send it as well.
     */
    boolean needsRequeue() {
        return this.panicked && !this.finished;
    }

    /**
     * Called just before the item is queued.
     */
    void prepare() {
        this.rescheduleRequested = false;
        this.sequence = this.serial;
    }

    /**
     * Called when a connection or the queue lets go of the item; once nothing holds a finished
     * item any more it leaves its balancer.
     */
    void release() {
        if (this.refCount > 0 || this.queued) {
            return;
        }
        this.activeCount = 0;
        if (this.finished) {
            this.balancer = null;
            this.buffer = null;
        }
    }

    /**
     * @param connection the connection, or null for a slot that no connection holds
     * @return the slot of the connection for this item, or null if it has none
     */
    final SequenceSlot slotFor(BalancerConnection connection) {
        for (SequenceSlot slot = this.buffer; slot != null; slot = slot.buffer) {
            if (slot.owner == connection) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "#" + this.serial + (this.finished ? " (done)" : this.queued ? " (queued)" : "");
    }
}

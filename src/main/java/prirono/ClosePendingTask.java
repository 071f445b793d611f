package prirono;

/**
 * Task to close the link if it is still open and can be detached.
 */
public final class ClosePendingTask implements Runnable {

    final PrefixDispatcher owner;

    public ClosePendingTask(final PrefixDispatcher owner_) {
        this.owner = owner_;
    }

    public void run() {
        // Shuts down with 40120 only if the link is open and detaching succeeds.
        if (owner.isOpen() && PrefixDispatcher.detachOf(owner, true) != null) {
            PrefixDispatcher.completeOf(owner, 40120);
        }
    }
}

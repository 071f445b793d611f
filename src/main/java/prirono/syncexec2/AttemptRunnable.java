package prirono.syncexec2;

/**
 * Starts the next operation of an owner once the previous one succeeded; the callback runs when
 * that operation succeeds in turn.
 */
public final class AttemptRunnable implements Runnable
{
    final TimedOperation owner;
    private final Operation child;
    private final Runnable callback;

    AttemptRunnable(TimedOperation owner, Operation child, Runnable callback) {
        this.owner = owner;
        this.child = child;
        this.callback = callback;
    }

    public void run() {
        if (owner.isShutdown()) {
            return;
        }
        owner.startOperationWith(child, callback);
    }

    @Override
    public String toString() {
        return "Attempt " + child + " for " + owner;
    }
}

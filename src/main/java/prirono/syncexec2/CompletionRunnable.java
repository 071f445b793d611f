package prirono.syncexec2;

/**
 * Registered on a child operation: once the child is over, a successful child gets the next step
 * scheduled on the owner, any other outcome runs afterOperation. Nothing runs once the owner has
 * shut down.
 */
public final class CompletionRunnable implements Runnable
{
    final TimedOperation owner;
    private final Operation child;
    private final Runnable toSchedule;
    private final Runnable afterOperation;

    CompletionRunnable(TimedOperation owner, Operation child, Runnable toSchedule, Runnable afterOperation) {
        this.owner = owner;
        this.child = child;
        this.toSchedule = toSchedule;
        this.afterOperation = afterOperation;
    }

    public void run() {
        if (owner.isShutdown()) {
            return;
        }
        if (child.isSuccessful()) {
            // Scheduled through the owner, so its cleanup cancels the step if it has not run.
            owner.scheduleRunnable(0, toSchedule);
        } else {
            afterOperation.run();
        }
    }

    @Override
    public String toString() {
        return "Completion of " + child + " in " + owner;
    }
}

package prirono.syncexec2;

/**
 * Runs the component's cleanup when its shutdown queue runs.
 */
public final class CleanupRunnable implements Runnable
{
    final ShutdownableComponent owner;

    CleanupRunnable(ShutdownableComponent owner) {
        this.owner = owner;
    }

    public void run() {
        owner.cleanup();
    }

    @Override
    public String toString() {
        return "Cleanup of " + owner;
    }
}

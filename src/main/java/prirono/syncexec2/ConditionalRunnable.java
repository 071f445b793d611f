package prirono.syncexec2;

/**
 * Runs the task only if it is still registered as a shutdown hook of the component, and takes it
 * off the hooks first, so the task runs once: either here or on the shutdown.
 */
public final class ConditionalRunnable implements Runnable
{
    final SyncTSComponent component;
    private final DisposableRunnable task;

    ConditionalRunnable(SyncTSComponent component, DisposableRunnable task) {
        this.component = component;
        this.task = task;
    }

    public void run() {
        // removeRunnable is false once the hooks have run, and then the task has run already.
        if (component.removeRunnable(task)) {
            task.run();
        }
    }

    @Override
    public String toString() {
        return "Conditional(" + task + ") in " + component;
    }
}

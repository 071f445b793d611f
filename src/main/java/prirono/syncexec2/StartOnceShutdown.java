package prirono.syncexec2;

/**
 * A shutdown handler which can be started exactly once.
 */
public abstract class StartOnceShutdown extends ShutdownHandler implements prirono.StartableBase {
    /** Whether start has run. */
    private boolean started;

    /** Called once by start, unless already shut down. */
    public abstract void perform();

    /**
     * Thread-safe 'start exactly once'; does nothing after shutdown.
     */
    public final void start() {
        synchronized (lock) {
            // Checked under the lock so concurrent callers cannot both start; onStart runs outside
            // it.
            if (started) return;
            if (isShutdown()) return;
            started = true;
        }
        perform();
    }
}

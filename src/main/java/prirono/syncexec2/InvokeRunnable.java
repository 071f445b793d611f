/*
 * Defers component.invokeRunnable for a fixed runnable until this wrapper itself runs.
 */
package prirono.syncexec2;

public class InvokeRunnable implements DisposableRunnable {
    final SyncTSComponent component;
    private final Runnable runnable;

    InvokeRunnable(SyncTSComponent epoll, Runnable run) {
        this.component = epoll;
        this.runnable = run;
    }

    public void run() {
        component.invokeRunnable(runnable);
    }
}

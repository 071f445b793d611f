/*
 * Defers component.dropRunnable for a fixed runnable until this wrapper itself runs.
 */
package prirono.syncexec2;

public class HandleRunnable implements Runnable {
    final SyncTSComponent component;
    private final Runnable runnable;

    HandleRunnable(SyncTSComponent epoll, Runnable run) {

        component = epoll;
        this.runnable = run;
    }

    public void run() {
        component.dropRunnable(runnable);
    }
}

/*
 * Defers component.cancelRunnable for a fixed runnable until this wrapper itself runs.
 */
package prirono.syncexec2;

public class ScheduleRunnable implements Runnable {
    final SyncTSComponent component;
    private final Runnable runnable;

    ScheduleRunnable(SyncTSComponent epoll, Runnable run) {
        component = epoll;
        this.runnable = run;
    }

    public void run() {
        component.cancelRunnable(runnable);
    }
}

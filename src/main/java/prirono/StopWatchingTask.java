package prirono;

/**
 * Stops watching a connecting stream on its component: the timeout is cancelled and the callback
 * dropped, so it no longer runs.
 */
public class StopWatchingTask implements Runnable {

    final ReadyWatcher watcher;

    StopWatchingTask(ReadyWatcher watcher) {
        this.watcher = watcher;
    }

    public void run() {
        ReadyWatcher.setCallback(watcher, null);
        ReadyWatcher.getStream(watcher).getComponent().cancel(ReadyWatcher.getTimeoutTask(watcher));
    }
}

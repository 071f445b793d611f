package prirono;

/**
 * Listener of the stream a ReadyWatcher watches: once the stream is ready, the pending timeout is
 * cancelled and the watcher's callback runs, once.
 */
public class ConnectLimiterTask implements Runnable {

    final ReadyWatcher watcher;

    ConnectLimiterTask(ReadyWatcher watcher) {
        this.watcher = watcher;
    }

    public void run() {
        final Runnable callback = ReadyWatcher.getCallback(this.watcher);
        // The callback is cleared before it runs, so later ready events do nothing.
        if (callback == null) {
            return;
        }
        ReadyWatcher.setCallback(this.watcher, null);
        ReadyWatcher.getStream(this.watcher).getComponent().cancel(ReadyWatcher.getTimeoutTask(this.watcher));
        callback.run();
    }
}

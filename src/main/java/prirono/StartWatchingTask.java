package prirono;

/**
 * Starts watching a connecting stream on its component: the start time is noted and the timeout
 * is armed.
 */
public class StartWatchingTask implements Runnable {

    /**
     * How long a connect may take before its slot is released, in ms.
     */
    static final long TIMEOUT = 5000L;

    final ReadyWatcher watcher;

    StartWatchingTask(ReadyWatcher watcher) {
        this.watcher = watcher;
    }

    public void run() {
        final ConnectingStream stream = ReadyWatcher.getStream(watcher);
        ReadyWatcher.setSavedTime(watcher, stream.getComponent().now());
        stream.getComponent().schedule(TIMEOUT, ReadyWatcher.getTimeoutTask(watcher));
    }
}

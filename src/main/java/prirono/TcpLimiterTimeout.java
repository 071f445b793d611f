package prirono;

/**
 * Runs when a watched connect has not become ready in time: the connect is logged as slow and the
 * watcher's callback runs, once, so the limiter can go on with the next connect.
 */
public class TcpLimiterTimeout implements Runnable {

    final ReadyWatcher watcher;

    TcpLimiterTimeout(ReadyWatcher watcher) {
        this.watcher = watcher;
    }

    public void run() {
        final Runnable callback = ReadyWatcher.getCallback(watcher);
        if (callback == null) {
            return;
        }
        ReadyWatcher.setCallback(watcher, null);
        final ConnectingStream stream = ReadyWatcher.getStream(watcher);
        Log.log("TcpConnectorLimiter: " + stream + " not ready after "
                + (stream.getComponent().now() - ReadyWatcher.getSavedTime(watcher)) + " ms", 15, "TCPConLimt");
        callback.run();
    }
}

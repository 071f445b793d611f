package prirono;

/**
 * Runs when a connecting stream is done: the waiter gets the stream, or a channel carrying the
 * error when the connect failed.
 */
public final class ReleaseTask implements Runnable {
    final ConnectingStream stream;
    private final ExtendedContext waiter;

    ReleaseTask(ConnectingStream stream, ExtendedContext waiter) {
        this.stream = stream;
        this.waiter = waiter;
    }

    public void run() {
        stream.connectTo(waiter);
    }
}

package prirono;

/**
 * A packet connection being opened by a socket system: it tells whether it succeeded, gives the
 * connection once it has, and runs callbacks when it is done.
 */
public final class PendingConnection {
    private final ErrorResult result;

    PendingConnection(ErrorResult result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return result.isSuccessful();
    }

    /**
     * The connection, once the open has succeeded.
     */
    public ErrorSink getSink() {
        return result.getSink();
    }

    /**
     * Runs the callback once the open is done.
     */
    public void addCallback(Runnable callback) {
        result.register(callback);
    }

    @Override
    public String toString() {
        return "pending " + result;
    }
}

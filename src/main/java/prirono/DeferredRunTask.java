package prirono;

/**
 * Cleanup step of an SslConnector: takes the connect timeout off the schedule when the connector
 * ends before the timeout fires.
 */
public class DeferredRunTask implements Runnable {

    final SslConnector owner;
    private final SocketSystem system;
    private final Runnable timeout;

    DeferredRunTask(SslConnector owner, SocketSystem system, Runnable timeout) {
        this.owner = owner;
        this.system = system;
        this.timeout = timeout;
    }

    public void run() {
        this.system.component.cancel(this.timeout);
    }
}

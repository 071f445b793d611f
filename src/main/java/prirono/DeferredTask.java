package prirono;

import prirono.syncexec2.TimedOperation;

/**
 * Done task of a child operation of an SslConnector: a failed child fails the connector, a
 * successful one lets the connector go on with the next step.
 */
public class DeferredTask implements Runnable {

    final SslConnector owner;
    private final TimedOperation child;
    private final Runnable next;

    DeferredTask(SslConnector owner, TimedOperation child, Runnable next) {
        this.owner = owner;
        this.child = child;
        this.next = next;
    }

    public void run() {
        if (this.owner.isShutdown()) {
            return;
        }
        if (!this.child.isSuccessful()) {
            SslConnector.shutdown(this.owner, this.child.getStatusCode());
            return;
        }
        this.next.run();
    }
}

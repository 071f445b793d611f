package prirono;

import prirono.syncexec2.ConnectionOperation;
import prirono.syncexec2.Reasons;

/**
 * Ends an HTTP connection operation of a dispatcher that has not completed in time.
 */
public class DispatchTimeout implements Runnable {

    final HttpDispatcher owner;
    private final ConnectionOperation operation;

    DispatchTimeout(HttpDispatcher owner, ConnectionOperation operation) {
        this.owner = owner;
        this.operation = operation;
    }

    /**
     * Runs this timeout on the operation's component after the given time.
     */
    void schedule(int timeoutMs) {
        this.operation.getComponent().schedule(timeoutMs, this);
    }

    public void run() {
        // An operation that completed in time is left alone.
        if (!this.operation.isAlive()) {
            return;
        }
        Log.log("HTTP request on " + this.owner + " did not complete in time: " + this.operation, 15, "socksys");
        this.operation.finish(Reasons.reasonWithText(40105, "HTTP request timed out"));
    }
}

package prirono;

import prirono.syncexec2.Reasons;
import prirono.syncexec2.StandardResults;

/**
 * Runs when the authenticating HTTP request of an AuthConnectTask is done: the task succeeds with
 * the authenticated connection, or fails with the request's status.
 */
public class ReconnectTask implements Runnable {

    final AuthConnectTask owner;

    ReconnectTask(AuthConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.isShutdown()) return;
        final AuthRequestHandler request = owner.httpConn;
        if (request.isSuccess()) {
            owner.finish(StandardResults.SUCCESS);
        } else {
            owner.finish(Reasons.reasonFromStateText(request, "authrequest"));
        }
    }
}

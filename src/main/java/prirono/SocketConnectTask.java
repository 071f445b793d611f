package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownHandler;

/**
 * Connects an octogram endpoint once the dispatcher creator it waited for is done: a dispatcher
 * that came up is used for the connect; otherwise the connect fails with the creator's status.
 */
public final class SocketConnectTask implements DisposableRunnable {
    final OctogramEndpoint endpoint;
    private final ShutdownHandler creator;
    private final ConnectResult result;
    private final SocketSystem system;
    private final ConnectOptions options;

    SocketConnectTask(OctogramEndpoint endpoint, ShutdownHandler creator, ConnectResult result, SocketSystem system, ConnectOptions options) {
        this.endpoint = endpoint;
        this.creator = creator;
        this.result = result;
        this.system = system;
        this.options = options;
    }

    public void run() {
        if (result.isShutdown()) return;
        if (!creator.isShutdown()) {
            creator.addRunnable(this);
            return;
        }
        if (creator.isSuccessful())
            OctogramEndpoint.connectViaDispatchers(endpoint, result, system, options);
        else
            result.fail(creator.getStatusCode());
    }
}

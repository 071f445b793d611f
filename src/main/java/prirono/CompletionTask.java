package prirono;

/**
 * Runs on the socket's executor after DispatcherTask has created or reused the octostream
 * dispatcher, and activates the dispatcher for that socket.
 */
public class CompletionTask implements Runnable {

    final DispatcherTask owner;
    private final DispatchListener dispatcher;
    private final ReconnectingSocket socket;

    CompletionTask(DispatcherTask owner, DispatchListener dispatcher, ReconnectingSocket socket) {
        this.owner = owner;
        this.dispatcher = dispatcher;
        this.socket = socket;
    }

    public void run() {
        // The dispatcher may have been handed to another socket since; only the socket it still
        // reports to activates it.
        if (DispatchListener.getListener(this.dispatcher) != this.socket) {
            return;
        }
        DispatchListener.activate(this.dispatcher);
    }
}

package prirono;

/**
 * Runs when the response header of a SocketHost's stream has arrived: the loader goes on with the
 * response and its body.
 */
public class ResponseCallback implements Runnable {

    final SocketHost loader;

    ResponseCallback(SocketHost loader) {
        this.loader = loader;
    }

    public void run() {
        if (this.loader.isShutdown()) {
            return;
        }
        SocketHost.processResponseOf(this.loader);
    }
}

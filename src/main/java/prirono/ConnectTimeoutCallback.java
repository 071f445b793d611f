package prirono;

/**
 * Runs when the connect attempt started by ConnectTimeoutTask has succeeded: the SSL connector
 * is done.
 */
public class ConnectTimeoutCallback implements Runnable {

    final ConnectTimeoutTask task;

    ConnectTimeoutCallback(ConnectTimeoutTask task) {
        this.task = task;
    }

    public void run() {
        SslConnector.shutdown(ConnectTimeoutTask.getOwner(this.task), 40001);
    }
}

package prirono;

/**
 * Runs on every readiness event of the source of a SourceConnector, and once at construction:
 * a source that is not connected is given time to connect by itself, after which the connector
 * connects it.
 */
public class ConnectReadyTask implements Runnable {

    final SourceConnector connector;

    ConnectReadyTask(SourceConnector connector) {
        this.connector = connector;
    }

    public void run() {
        if (SourceConnector.sourceOf(this.connector).isConnected()) {
            // The source got connected: a connect that was waiting for it is no longer needed.
            SourceConnector.setPending(this.connector, null);
            return;
        }
        Log.log(SourceConnector.nameOf(this.connector) + ": source is not connected; waits before connecting it", 20, "BackgSAuto");
        // 5 seconds for the source to connect by itself before the connector steps in.
        SourceConnector.scheduleTaskFor(this.connector, 5000L, 0, SourceConnector.onDataReadyOf(this.connector));
    }
}

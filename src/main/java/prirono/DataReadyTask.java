package prirono;

import prirono.syncexec2.ConnectAttempt;

/**
 * Runs when a SourceConnector's source has had its time to connect by itself: if it is still not
 * connected and no connect of the connector is running, the connector connects it, the source
 * choosing its default way (a null choice).
 */
public final class DataReadyTask implements Runnable {

    final SourceConnector connector;

    DataReadyTask(SourceConnector connector) {
        this.connector = connector;
    }

    public void run() {
        if (SourceConnector.sourceOf(connector).isConnected()) {
            SourceConnector.setPending(connector, null);
            return;
        }
        final ConnectAttempt pending = SourceConnector.pendingOf(connector);
        if (pending != null && !pending.isShutdown()) {
            // The connector's own connect is still running.
            return;
        }
        Log.log(SourceConnector.nameOf(connector) + ": source did not connect by itself; connecting it", 15, "BackgSAuto");
        SourceConnector.replaceCurrentFor(connector, null);
    }
}

/*
 * Runnable scheduled by the connector that opens a connection on the session owner. It skips the
 * attempt when its connector already reports a connection in progress, and turns automatic connect
 * off first.
 */
package prirono.playback;

public class ConnectTask implements Runnable {
    final ConnectorImpl owner;
    private final String address;
    private final int port;

    ConnectTask(ConnectorImpl owner, String address, int port) {
        this.owner = owner;
        this.address = address;
        this.port = port;
    }

    public void run() {
        if (ConnectorImpl.isConnecting(owner))
            return;

        // The flag is raised before the open call, so another ConnectTask for the same connector
        // that runs later returns at the check above.
        ConnectorImpl.setConnecting(owner,true);
        SessionOwner.setAutoConnect(owner.session,false);
        SessionOwner.openConnection(owner.session,address,port);
    }
}

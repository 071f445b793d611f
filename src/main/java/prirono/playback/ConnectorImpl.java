/*
 * Connector that turns each connect call into a ConnectTask scheduled on the session's component.
 * It keeps a connecting flag that those tasks read and set through the static helpers.
 */
package prirono.playback;

import prirono.osa2.listeners.Connector;

public class ConnectorImpl implements Connector {
    final SessionOwner session;
    /**
     * Read and written only through isConnecting and setConnecting, which ConnectTask calls.
     */
    private boolean connecting;

    ConnectorImpl(SessionOwner session) {
        this.session = session;
        connecting = false;
    }

    /**
     * Returns at once. The address and port are captured in the task and used only when the
     * component runs it.
     */
    public void connect(String address, int port) {
        session.component.scheduleFromAnyThread(new ConnectTask(this,address,port));
    }

    static boolean isConnecting(ConnectorImpl connector) {
        return connector.connecting;
    }

    static void setConnecting(ConnectorImpl connector, boolean connecting) {
        connector.connecting = connecting;
    }

    static SessionOwner sessionOf(ConnectorImpl connector) {
        return connector.session;
    }

}

/*
 * Runnable that runs after a reconnect wait. It clears the owner's wait and pending flags, then
 * opens a connection again to the same address and port given at construction.
 */
package prirono.playback;

import prirono.Log;

public class Reconnector implements Runnable {
    final SessionOwner session;
    private final String address;
    private final int port;

    Reconnector(SessionOwner session, String address, int port) {
        this.session = session;
        this.address = address;
        this.port = port;
    }

    public void run() {
        SessionOwner.clearReconnectWait(session);

        Log.log("Re-connecting to the same addrees and port after wait.", 15, "osys");
        SessionOwner.setReconnectPending(session,false);
        SessionOwner.openConnection(session,address,port);
    }

}

/*
 * Connect attempt that picks its peer session from the intercom manager's channel for the stored
 * peer's host.
 */
package prirono;

import prirono.util.OctoBuffer;

/**
 * This is here only because the intercom Connector must memorize the intercom target.
 */
public class IntercomConnector extends ConnectAttempt {
    final IntercomAddress2 peer;
    private final IntercomManager manager;

    IntercomConnector(IntercomAddress2 peer1, SocketSystem system, AbstractPacketFactory target, int method, OctoBuffer buffer, IntercomManager manage) {
        super(system, target, method, buffer);
        this.peer=peer1;
        this.manager = manage;
    }

    @Override
    protected PeerSession selectPeer() {
        final PeerSession chan = manager.getOrCreateChannel(peer.host);
        // A null channel means the manager does not know the host; this is logged, and null is
        // returned to the connect attempt unchanged.
        if (chan == null) {
            Log.log("Cannot connect to unknown intercom peer "+peer.host, 12, "intercom2");
        }
        return chan;
    }
}

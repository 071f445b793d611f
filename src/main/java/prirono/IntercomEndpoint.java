package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * This represents the local listening end of an Intercom connection.
 */

public class IntercomEndpoint extends SocketListener {
    /** The peer for which this socket listens */
    final IntercomAddress2 peer;

    /**
     * Binds the peer's address to this listener on the manager before joining it.
     */
    IntercomEndpoint(IntercomAddress2 peer1, SyncTSComponent component, AbstractPacketFactory target, IntercomManager caller) {
        super(component, target);
        peer = peer1;
        caller.bindPort(peer1.port, this);
        bindTo(caller);
    }
}

package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A raw UDP socket of its own.
 */
public final class UdpSocketImpl extends UdpSocketBase {
    UdpSocketImpl(SyncTSComponent component, UdpEndpoint address) {
        super(component, address);
    }

    void open(int mode, String partner) {
    }
}

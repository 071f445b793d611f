package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A raw UDP socket of its own, bound at its address when opened. The mode and the partner are
 * kept for its description.
 */
public final class UdpSocketImpl extends UdpSocketBase {
    private int mode;
    private String partner;

    UdpSocketImpl(SyncTSComponent component, UdpEndpoint address) {
        super(component, address);
    }

    /**
     * Opens the socket for the given mode on behalf of the partner.
     */
    void open(int mode, String partner) {
        this.mode = mode;
        this.partner = partner;
        initialize();
    }

    @Override
    public String describeStatus() {
        return super.describeStatus() + " (mode " + mode + (partner != null ? ", for " + partner : "") + ")";
    }
}

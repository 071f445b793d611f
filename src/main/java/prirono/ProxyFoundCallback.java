package prirono;

import prirono.syncexec2.DnsLookup;
import prirono.syncexec2.SyncTSComponent;

/**
 * Gets the proxy servers a PollingReader is told about, as host and port: the host of each is
 * looked up by DNS, and the reader counts the lookup as pending until its DnsResolveTask has run.
 */
public final class ProxyFoundCallback implements Callback {

    private final PollingReader owner;
    private final SyncTSComponent component;

    ProxyFoundCallback(PollingReader owner, SyncTSComponent component) {
        this.owner = owner;
        this.component = component;
    }

    /**
     * Looks up the host of a found proxy server.
     *
     * @param result the proxy server, a HostPort
     */
    public void accept(Object result) {
        if (this.owner.isClosed()) {
            return;
        }
        final HostPort request = (HostPort) result;
        if (PollingReader.isTracing()) {
            Log.log("Looks up proxy " + request, 15, "pe.LkpPrx");
        }
        final DnsLookup lookup = new DnsLookup(this.component, request.getHost());
        PollingReader.setPending(this.owner, PollingReader.getPending(this.owner) + 1);
        lookup.addCloseHandler(new DnsResolveTask(this, lookup, request));
        lookup.start();
        // The lookup of a proxy is given 30 seconds.
        lookup.scheduleTimeout(30000);
    }

    static PollingReader getOwner(ProxyFoundCallback callback) {
        return callback.owner;
    }
}

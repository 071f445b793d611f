package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.ActiveComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.StringUtil;

public abstract class ProxyLookup extends ActiveComponent implements ProbeConfig {

    public final CircularArrayList cache = new CircularArrayList();
    protected final String protocol;

    private boolean proxyFound = false;
    private Runnable callback;

    protected final void reset() {

        // Reports that no proxy configuration was found when a reset happens before any proxy was
        // recorded.
        if (!proxyFound) {
            Log.log("noproxycnf: no proxy configuration found for protocol " + protocol, 15, "proxy");
        }
    }

    protected ProxyLookup(SyncTSComponent component, String protocol, Runnable cb) {

        super(component);
        // The protocol is normalized once so later comparisons and logging use one form.
        this.protocol = StringUtil.normalize(protocol);
        callback = cb;
        Log.log("Starts looking up proxy servers for protocol " + this.protocol + "; we are " + this, 15, "proxy");
        // The finish task runs once the lookup component completes and carries the callback.
        whenDone(new ProxySearchFinishedTask(this, cb));
    }

    /**
     * The protocol whose proxy servers are looked up.
     */
    public final String getName() {
        return protocol;
    }

    /**
     * The callback is offered each proxy server found, once the lookup is over.
     */
    public final void addCallback(Callback callback) {
        whenDone(new ProxyOfferTask(this, callback));
    }

    /**
     * The listener runs once the lookup is over, after the proxy servers were offered.
     */
    public final void addListener(Runnable listener) {
        whenDone(listener);
    }

    static void runTaskFor(ProxyLookup lookup, Runnable runnable) {
        lookup.runTask(runnable);
    }
}

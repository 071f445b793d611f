package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.ActiveComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.StringUtil;

public abstract class ProxyLookup extends ActiveComponent {

    public final CircularArrayList cache = new CircularArrayList();
    protected final String protocol;

    private boolean proxyFound = false;
    private Runnable callback;

    protected final void reset() {

        // Reports that no proxy configuration was found when a reset happens before any proxy was
        // recorded.
        if (!proxyFound) {
            component.getReporter().report("noproxycnf", "noproxycnf");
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

    static void runTaskFor(ProxyLookup lookup, Runnable runnable) {
        lookup.runTask(runnable);
    }
}

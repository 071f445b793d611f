package prirono;

import prirono.collections.util.IIterator;

/**
 * Runs when a proxy lookup is over: each proxy server it found is offered to one callback of the
 * lookup, in the order found.
 */
public final class ProxyOfferTask implements Runnable {

    private final ProxyLookup lookup;
    private final Callback callback;

    ProxyOfferTask(ProxyLookup lookup, Callback callback) {
        this.lookup = lookup;
        this.callback = callback;
    }

    public void run() {
        for (IIterator it = lookup.cache.iterator(); it.hasNext();) {
            callback.accept(it.next());
        }
    }

    @Override
    public String toString() {
        return "offer proxies of " + lookup + " to " + callback;
    }
}

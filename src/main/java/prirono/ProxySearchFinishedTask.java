/*
 * Logs that the proxy lookup finished, with its protocol and status, then hands the optional
 * follow-up task to the lookup's component to execute rather than running it here.
 */
package prirono;

public class ProxySearchFinishedTask implements Runnable {
    final ProxyLookup lookup;
    private final Runnable onFinished;

    ProxySearchFinishedTask(ProxyLookup lookup, Runnable onFinished) {
        this.lookup = lookup;
        this.onFinished = onFinished;
    }

    @Override
    public void run() {
        Log.log("Finished looking for proxy servers for protocol " + lookup.protocol + "; we are " + lookup + " and shutdown with status " + lookup.getStatus(), 15,
                "proxy");
        if (onFinished != null) lookup.component.execute(onFinished);
    }
}

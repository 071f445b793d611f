package prirono;

import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * Binds a TCP listening socket on an address, trying the ports a BindPolicy gives until one
 * binds. Each attempt is checked when its listener listens or stops, or a while after it started:
 * a listener that still runs has bound and ends the request successfully (40001); one that has
 * stopped leads to the next port, or to failure when the policy allows no more attempts. The bound listener is left running for
 * the caller to take over.
 */
public final class ProxyRequest extends LifecycleComponent {

    /**
     * Time after the start of an attempt when it is checked at the latest; it is checked at once
     * when the listener reports that it listens, or when it stops.
     */
    private static final long CHECK_DELAY = 2000L;

    private final Context context;
    private final Address address;
    private final BindPolicy policy;
    private final boolean reuseAddress;
    private final boolean logAttempts;
    private final Runnable checkTask = new RetryTask3(this);

    private SocketListener pending;
    private int attempt = 0;

    public ProxyRequest(Context context, Address address, BindPolicy policy, boolean reuseAddress, boolean logAttempts) {
        super(componentFor(context));
        this.context = context;
        this.address = address;
        this.policy = policy;
        this.reuseAddress = reuseAddress;
        this.logAttempts = logAttempts;
    }

    /**
     * The request runs on its caller's component, so that it and its listener can be the caller's
     * children; the context's component serves callers on other threads.
     */
    private static SyncTSComponent componentFor(Context context) {
        final SyncTSComponent current = SyncTSComponent.current();
        return current != null ? current : context.component;
    }

    /**
     * A policy that starts at basePort, picks within portSpan ports and makes at most attempts
     * binds.
     */
    public static BindPolicy createPolicy(int basePort, int portSpan, int attempts) {
        return new BindPolicy(basePort, portSpan, attempts);
    }

    @Override
    protected void onStart() {
        addCompletionHandler(new DropTask(this));
        bindNext();
    }

    private void bindNext() {
        final int port = policy.portFor(attempt);
        final TcpAddress2 target = new TcpAddress2(new HostPort2(address, port), reuseAddress);
        if (logAttempts)
            Log.log("Trying to listen on " + target + " (attempt " + (attempt + 1) + " of " + policy + ")", 15, "socksys");
        pending = new SocketListener(component.getSocketSystem(), target);
        pending.setReadyHandler(checkTask);
        pending.addCompletionHandler(checkTask);
        pending.start();
        schedule(CHECK_DELAY, checkTask);
    }

    /**
     * The listener of the last attempt; after success, the bound one.
     */
    public SocketListener getSocketListener() {
        return pending;
    }

    @Override
    public String toString() {
        return "bind on " + address + " by " + policy + " in " + component;
    }

    static SocketListener getPending(ProxyRequest request) {
        return request.pending;
    }

    static void shutDown(ProxyRequest request, int code) {
        request.failWith(code);
    }

    /**
     * Tries the next port, or fails when the policy allows no more attempts.
     */
    static void retry(ProxyRequest request) {
        if (!request.policy.mayRetry(request.attempt)) {
            Log.log("Could not listen on " + request.address + " after " + (request.attempt + 1) + " attempts", 12, "socksys");
            request.failWith(40102);
            return;
        }
        request.attempt++;
        request.bindNext();
    }

    /**
     * Stops the pending listener when the request ends without success.
     */
    static final class DropTask implements Runnable {
        private final ProxyRequest request;

        DropTask(ProxyRequest request) {
            this.request = request;
        }

        public void run() {
            if (!request.isSuccessful() && request.pending != null && !request.pending.isStopped())
                SocketListener.ended(request.pending);
        }
    }
}

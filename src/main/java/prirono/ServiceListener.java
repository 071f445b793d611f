package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;

/**
 * An HTTP service bound to a path on an HTTP dispatcher: requests under its endpoint are
 * dispatched to it on its component and go to its registry, filtered by its IP filter. It is ready
 * as soon as it is bound, and ends when the dispatcher ends, when it is cancelled or closed, or at
 * once when its binding is rejected.
 */
public class ServiceListener extends ShutdownableComponent implements ConnectionHandle, ResultCallback {

    /**
     * The socket system the service was bound in.
     */
    final SocketSystem node;

    /**
     * The address served; the path may be the one the dispatcher bound instead of the one asked.
     */
    HttpAddress endpoint;

    /**
     * Decides which peers may use the service; null lets every peer in.
     */
    IpFilter ipFilter;

    /**
     * Where the requests arriving at the service go.
     */
    ChannelRegistry registry;

    /**
     * Receives the connections of the service.
     */
    ResultListener receiver;

    ServiceListener(SocketSystem node, HttpAddress endpoint) {
        super(node.component);
        this.node = node;
        this.endpoint = endpoint;
    }

    public final void setRegistry(ChannelRegistry registry) {
        this.registry = registry;
    }

    public final void setReceiver(ResultListener receiver) {
        this.receiver = receiver;
    }

    /**
     * An HTTP service gets no datagrams; a binder is refused.
     */
    public final void bind(Binder binder) {
        Log.log("Attempt to bind datagram receiver " + binder + " to " + this, 5, "socksys");
    }

    public final void addCloseListener(Runnable task) {
        whenDone(task);
    }

    /**
     * A bound service is ready at once, so the task runs soon; a service that has ended never
     * becomes ready.
     */
    public final void setReadyHandler(Runnable task) {
        if (isRunning()) component.post(task);
    }

    public final boolean isComplete() {
        return isShutdown();
    }

    public final boolean isOpen() {
        return isRunning();
    }

    public final boolean isClosed() {
        return isShutdown();
    }

    public final void close() {
        finish(Signal.CLOSE);
    }

    /**
     * Ends the service with the result.
     */
    public final void cancel(CompletionResult result) {
        finish(result);
    }

    /**
     * Ends the service with the code and reason, e.g. when its binding conflicts with another.
     */
    public final void reject(int code, String reason) {
        Log.log(this + " rejected: " + reason, 15, "socksys");
        finish(Reasons.reasonWithText(code, reason));
    }

    /**
     * Ends the service as well once the target, its dispatcher, has ended.
     */
    public final void follow(ShutdownTarget target, String phase) {
        if (target.isShutdown() && !isShutdown()) {
            finish(Reasons.reasonFromStateText(target, phase));
        }
    }

    @Override
    public String toString() {
        return "HTTP service " + endpoint;
    }

    /**
     * A request for the service goes to its registry; without one it is answered 404.
     */
    public void accept(HttpRequest request) {
        if (registry != null) {
            registry.onValue(request);
        } else {
            request.notFound();
        }
    }
}

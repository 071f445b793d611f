/*
 * A connecting stream that builds SSL on top of an inner session. With no SSL context it completes
 * at once with 40110. Otherwise it starts the inner session as a child, attaches a
 * ClientConnectTask to it, and schedules a timeout status after 30 seconds. The static methods let
 * helper tasks read and set the session, transport and wrapper, and start further timed steps.
 */
package prirono;

import javax.net.ssl.SSLContext;

import prirono.util.OctoBuffer;

public final class SslConnector extends ConnectingStream {

    private final OctoBuffer timer;
    private final SslCore sslWrapper;
    private SshHandshake session;
    private ConnectionContext2 transport;
    /**
     * One task per connector, made with the field, so every caller gets the same instance.
     */
    private final Runnable shutdownTask = new ConnectTimeoutTask(this);

    public SslConnector(final SocketSystem component, final SslAddress target, final ConnectOptions options, final OctoBuffer timer, final SSLContext ctx) {
        super(component, target);
        this.timer = timer;

        if (ctx == null) {
            Log.log("shutdown(40110)", 143, "SSLStCoSo");
            complete(40110);
            // sslWrapper is final, so both branches must assign it, even when the connector has
            // already completed.
            sslWrapper = null;
        } else {
            sslWrapper = new SslCore(ctx, false);
            final ConnectingStream connection = target.inner.createSession(component, options);
            addChild(connection);
            connection.addRunnable(new ClientConnectTask(this, connection));
            final Runnable task = statusRunnable(prirono.syncexec2.ShutdownReason.TIMEOUT);
            // The timeout runs 30 seconds after construction. A DeferredRunTask holding the same
            // task is added as cleanup.
            component.component.schedule(30 * 1000L, task);
            addCleanup(new DeferredRunTask(this, component, task));
        }
    }

    /**
     * The operation is added as a child, given its timeout, and given its completion task before
     * start, so a quick finish or timeout is not lost.
     */
    private void startChild(final prirono.syncexec2.TimedOperation op, final Runnable timeoutTask, final int timeoutValue) {
        addChild(op);
        op.scheduleTimeout(timeoutValue);
        op.addRunnable(new DeferredTask(this, op, timeoutTask));
        op.start();
    }

    @Override
    protected void onShutdown() {
        // The transport is flushed only when the connector ends without success and a transport
        // has been set.
        if (!isSuccess() && this.transport != null) {
            this.transport.flush();
        }
    }

    static SshHandshake getSession(final SslConnector connector) {
        return connector.session;
    }

    static OctoBuffer getTimer(final SslConnector connector) {
        return connector.timer;
    }

    static void startChild(final SslConnector connector, final prirono.syncexec2.TimedOperation op, final Runnable timeoutTask, final int timeoutValue) {
        connector.startChild(op, timeoutTask, timeoutValue);
    }

    static boolean shutdown(final SslConnector connector, final int code) {
        return connector.complete(code);
    }

    static void setTransport(final SslConnector connector, final ConnectionContext2 transport) {
        connector.transport = transport;
    }

    static SslCore getSslWrapper(final SslConnector connector) {
        return connector.sslWrapper;
    }

    static ConnectionContext2 getTransport(final SslConnector connector) {
        return connector.transport;
    }

    static void setSession(final SslConnector connector, final SshHandshake session) {
        connector.session = session;
    }

    static Runnable getShutdownTask(final SslConnector connector) {
        return connector.shutdownTask;
    }

    static boolean propagateFailure(final SslConnector connector, final prirono.syncexec2.Outcome outcome) {
        return connector.finish(outcome);
    }
}

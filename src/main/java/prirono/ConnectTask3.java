/*
 * Finishes a stream connection once the connect attempt completes. It ties the connection to the
 * stream's cancellation and reports a missing or failed connection context as the stream's
 * failure. Otherwise it attaches a new Http10ClientStreamSocket built from the transport, options,
 * context and url.
 */
package prirono;

import prirono.syncexec2.Finishable;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.Signal;
import prirono.util.RunnableFactory;

/**
 * This is invoked when a connection attempt completes; it attaches
 * a socket to the connecting stream.
 */
public class ConnectTask3 implements Runnable {
    private final ConnectingStream stream;
    final Http10Transport transport;
    private final DigestAuthConnection connection;
    private final ConnectOptions options;
    private final String url;

    ConnectTask3(Http10Transport transport, ConnectingStream stream, DigestAuthConnection connection, ConnectOptions options, String url) {
        this.transport = transport;
        this.stream = stream;
        this.connection = connection;
        this.options = options;
        this.url=url;
    }

    public void run() {
        // now request may close this connection by cancelling stream
        stream.registerRunnable(RunnableFactory.wrap((Finishable) connection));
        final ConnectionContext2 context = connection.getHandler();
        // With no context the connection itself is finished as cancelled, while a failed context
        // only fails the stream.
        if (context==null) {
            stream.failWithResult(Reasons.reasonOf(connection, "connect"));
            connection.finish(Signal.CANCELLED);
            return;
        }
        if (context.isFailed()) {
            stream.failWithResult(Reasons.reasonOf(context, "connect"));
            return;
        }

        // The socket receives both the transport's own url and the url passed to this task.
        final Http10ClientStreamSocket sock = new Http10ClientStreamSocket(transport, transport.url, options, context,url);
        stream.attachStream(sock);
    }
}

/*
 * Serves the write direction of a connection carried over HTTP/1.1. Each incoming request is held
 * until the socket has data and then answered with one 200 reply carrying it. Once markFinished
 * was called, a request is answered at once with the final header instead. doStart registers the
 * channel at the matching read address and starts a 40-second idle timer, which each new request
 * restarts. A waiting request gets a 10-second response timer, which writeData cancels when it
 * sends.
 */
package prirono;

import prirono.syncexec2.Cleanup;
import prirono.syncexec2.MappedOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BinaryData;
import prirono.util.DataReader;

/**
 * HTTP/1.1 write channel: a pending request is answered with the data written to the socket.
 */
public final class Http11WriteChannel extends MappedOperation implements ChannelRegistry {
    private final HttpAddress readAddress; // Address of the matching read channel
    final HttpStreamSocket socket;
    private final SocketSystem setup;
    private boolean finished = false;
    private boolean waiting = false; // Set to true while a request waits for data
    private HttpRequest request = null;
    private final Runnable idleTimeout = new IdleTimeoutTask(this);
    private final Runnable responseTimeout = new ResponseTimeoutTask(this);

    @Override
    protected void doStart() {
        // Registration and the idle timer are both handed to addCleanup.
        addCleanup(readAddress.register(setup, this));
        component.schedule(40000, idleTimeout);
        addCleanup(component.cancellation(idleTimeout));
    }

    public Http11WriteChannel(HttpStreamSocket socket, SyncTSComponent component, SocketSystem setup, HttpAddress address) {
        super(component);
        this.socket = socket;
        this.setup = setup;
        // Same host, port and security, with /read appended to the path: /tunnel becomes
        // /tunnel/read.
        readAddress = new HttpAddress(address.host, address.path + "/read", address.port, address.secure);
    }

    private HttpResponseHeader createReply(int i, BinaryData d) {
        HttpResponseHeader r = new HttpResponseHeader();
        r.setProtocol("HTTP/1.1");
        r.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
        r.setContentType("application/octet-stream");
        r.setStatusCode(i);
        r.setBodyStream(d);
        return r;
    }

    public void onValue(HttpRequest request) {
        component.schedule(40000, idleTimeout);
        this.request = request;
        addChild(request);
        if (finished) {
            // 204 when the socket's window size is exactly 1, otherwise 200; either reply carries
            // the window's final header.
            int status = (HttpStreamSocket.windowSizeOf(socket) == 1 ? 204 : 200);
            HttpResponseHeader r = createReply(status, HttpStreamSocket.windowOf(socket).getFinHeader());
            this.request.send(r);
            HttpStreamSocket.onFinSentFor(socket);
        } else {
            // The request stays open until writeData answers it or the response timer fires.
            waiting = true;
            socket.beginWait();
            this.request.getComponent().schedule(10000, responseTimeout);
            addCleanup(this.request.getComponent().cancellation(responseTimeout));
        }
    }

    public int lookupId(String s) {
        // Returns 16384 for every name.
        return 16384;
    }

    public int writeData(DataReader reader, int length) {
        // Set as soon as a positive length is offered, even when nothing is sent below.
        if (length > 0)
            socket.hadData = true;

        // Returns 0 without reading when the channel is closed, no request is waiting, or the
        // channel is finished.
        if (isClosed() || !waiting || finished)
            return 0;

        // Example: length 500 with 200 bytes remaining sends 200 bytes and returns 200.
        int count = Math.min(length, reader.remaining());

        if (count > 0)
            socket.hadData = true;

        // Cleared before sending, so a request is answered only once and later data waits for the
        // next request.
        waiting = false;
        request.getComponent().cancel(responseTimeout);
        HttpResponseHeader r = createReply(200, HttpStreamSocket.windowOf(socket).buildMessage(reader, count));
        request.send(r);
        return count;
    }

    public void markFinished() {
        finished = true;
    }

    @Override
    public String toString() {
        return "HTTP 1.1 write channel " + socket.getRoot() + " <-> " + socket.getParentContext();
    }

    public boolean isWaitingForData() {
        return waiting;
    }

    static boolean registerCleanup(Http11WriteChannel channel, Cleanup cleanup) {
        return channel.addCleanup(cleanup);
    }

    static void setWaiting(Http11WriteChannel channel, boolean waiting) {
        channel.waiting = waiting;
    }

    static HttpResponseHeader buildReply(Http11WriteChannel channel, int status, BinaryData data) {
        return channel.createReply(status, data);
    }

    static HttpRequest getRequest(Http11WriteChannel channel) {
        return channel.request;
    }

    static HttpStreamSocket getSocket(Http11WriteChannel channel) {
        return channel.socket;
    }
}

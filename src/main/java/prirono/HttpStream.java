package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.ReadableBuffer;

/**
 * The reading half of an HttpStreamSocket: it serves the stream's address, where the peer posts
 * the data of the stream, one request per chunk. The body of each request is appended to the
 * received data, which the socket reads; a request with an empty body ends the stream (FIN).
 * Each request is answered (200, no body) once its data fits the window, so a slow reader holds
 * the peer back; a paused reader answers nothing. When no request comes for IDLE_TIMEOUT the
 * stream ends with a timeout.
 */
public final class HttpStream extends TimedOperation implements ChannelRegistry {

    /** Largest request body taken. */
    private static final int MAX_BODY = 1024 * 1024;

    /** Received bytes above which requests are left unanswered. */
    private static final int WINDOW = 64 * 1024;

    /** Milliseconds without a request after which the stream ends. */
    private static final int IDLE_TIMEOUT = 30000;

    final HttpStreamSocket owner;
    private final HttpAddress address;
    private final OctoBuffer received = new OctoBuffer();
    private final ValueListener bodyListener = new BodyListener(this);
    private final Runnable idleWatchdog = new HttpIdleWatchdog(this);

    /** The request whose answer waits for room, or null. */
    private HttpRequest unanswered;
    private boolean paused;
    private boolean finReceived;

    /**
     * @param socket  the socket system the stream's sockets belong to
     * @param initial data that came with the request opening the stream, read first
     */
    public HttpStream(HttpStreamSocket owner, SyncTSComponent component, SocketSystem socket, HttpAddress address,
            ReadableBuffer initial) {
        super(component);
        this.owner = owner;
        this.address = address;
        if (initial != null && initial.available() > 0) {
            try {
                received.writeBytes(initial.readBytes(initial.available()));
            } catch (prirono.util.EndOfBufferException e) {
                // available() said there was that much; nothing is lost by stopping here
            }
        }
    }

    @Override
    protected void doStart() {
        // Listening ends with the stream.
        addCleanup(address.register(getSink(), this));
        scheduleRunnable(IDLE_TIMEOUT, idleWatchdog);
    }

    public int lookupId(String name) {
        return MAX_BODY;
    }

    /**
     * A request of the peer arrived: its body is read.
     */
    public void onValue(HttpRequest request) {
        if (isShutdown()) {
            request.rejectWithCode(410);
            return;
        }
        cancelScheduled(idleWatchdog);
        scheduleRunnable(IDLE_TIMEOUT, idleWatchdog);
        request.sendHeaders(MAX_BODY, bodyListener);
    }

    /**
     * The body of a request has been read: its data is taken and the request is answered when
     * there is room.
     */
    void onBody(HttpRequest request) {
        if (isShutdown()) {
            request.rejectWithCode(410);
            return;
        }
        if (unanswered != null) {
            // The peer sent on without waiting for the answer.
            answer(unanswered);
            unanswered = null;
        }
        final DataReader body = request.getSession().getBodyStream();
        if (body.remaining() == 0) {
            finReceived = true;
            answer(request);
            HttpStreamSocket.onFinReceivedFor(owner);
        } else {
            received.readTo(body);
            if (paused || received.length() > WINDOW) {
                unanswered = request;
            } else {
                answer(request);
            }
        }
        owner.onInterestChanged();
    }

    /**
     * Reads at most maxBytes received bytes into the buffer.
     *
     * @return the number of bytes read, 0 if there are none yet, -1 after the FIN
     */
    public int read(OctoBuffer buffer, int maxBytes) {
        if (received.length() == 0) {
            return finReceived || isShutdown() ? -1 : 0;
        }
        final int n = buffer.readTo(received, Math.min(maxBytes, received.length()));
        answerIfRoom();
        return n;
    }

    /**
     * The socket has no reader: requests are left unanswered.
     */
    public void pause() {
        paused = true;
    }

    /**
     * The socket has a reader again.
     */
    public void resume() {
        paused = false;
        answerIfRoom();
    }

    /**
     * Stops reading: a waiting request is answered and the address is no longer served.
     */
    public void close() {
        if (unanswered != null) {
            answer(unanswered);
            unanswered = null;
        }
        complete(40001);
    }

    private void answerIfRoom() {
        if (unanswered != null && !paused && received.length() <= WINDOW) {
            final HttpRequest r = unanswered;
            unanswered = null;
            answer(r);
        }
    }

    private static void answer(HttpRequest request) {
        final HttpResponseHeader reply = new HttpResponseHeader();
        reply.setProtocol("HTTP/1.1");
        reply.setStatusCode(200);
        reply.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
        reply.setContentType("application/octet-stream");
        reply.setContentLength(0);
        request.send(reply);
    }

    @Override
    public String toString() {
        return "HTTP stream reader at " + address + " (" + received.length() + " bytes received"
            + (finReceived ? ", FIN" : "") + ")";
    }

    /**
     * Ends the stream with the result, as the idle watchdog does.
     */
    static void tryWrite(HttpStream stream, CompletionResult result) {
        if (stream.unanswered != null) {
            answer(stream.unanswered);
            stream.unanswered = null;
        }
        stream.finish(result);
    }

    /**
     * Gets the requests whose body has been read.
     */
    static final class BodyListener implements ValueListener {
        private final HttpStream stream;

        BodyListener(HttpStream stream) {
            this.stream = stream;
        }

        public void onValue(HttpRequest request) {
            stream.onBody(request);
        }
    }

}

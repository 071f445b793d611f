/*
 * Read side of an HTTP/1.1 stream, which fetches data by issuing consecutive requests to /read/1,
 * /read/2 and so on over the owner's connector. Each request is a child of this operation with a
 * 30000 timeout, RequestDoneTask as its listener and StartTask2 as its callback, wrapped in
 * GuardedTask. The header, body and done tasks use the static accessors to store the header reader
 * and body stream and to call startNext for the following request. Reads are served from the
 * current body stream.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.TaskHandle;
import prirono.util.OctoBuffer;

public final class HttpReadChannel extends prirono.syncexec2.TimedOperation {
	
    public HttpReadChannel(Http11Stream v)  {
        super(v.component); owner = v;
    }


    /**
     * Returns -1 once shut down and 0 while no live body exists; a positive request also sets the
     * owner's wantsData flag, even when nothing can be read yet.
     */
    public int read(OctoBuffer buffer, int wantbytes) {
        if (isShutdown())
            return -1;
        if (wantbytes>0)
            owner.wantsData = true;
        return (body == null || body.isShutdown())
            ? 0 : body.read(buffer, wantbytes);
    }

    @Override
    protected void doStart() {startRequest();}

    private void startRequest() {
        // After shutdown no new request is started.
        if (!isShutdown()) {
            HttpRequestHeader request = buildRequest();
            stream = Http11Stream.getConnector(owner).createRequest(component,
			 request);

            stream.setTimeout(30000);
            stream.addListener(doneTask);
            // Listener, child link and callback are all set before start, so none of the request's
            // outcomes is missed.
            attachChild(stream);
            stream.callback = wrap(startTask);
            stream.start();
        }
    }

    private Runnable wrap(Runnable task) {
        return new GuardedTask(this, task);
    }

    private HttpRequestHeader buildRequest() {
        HttpRequestHeader req = new HttpRequestHeader();
        req.setProtocol("HTTP/1.1");
        req.setHeader(HeaderName.CACHE_CONTROL,
             "no-cache");
        req.setHeader(HeaderName.HOST,
            Http11Stream.getConnector(owner).hostName!=null?Http11Stream.getConnector(owner).hostName:Http11Stream.getConnector(owner).host);
        // Pre-increment makes the first path /read/1 and gives each later request its own path.
        req.setFile("/read/"+(++requestCount));
        return req;
    }

    /**
     * Both attach and detach do nothing until a body stream has been set.
     */
    public void attach(Cancellable killwhy) {
        if (body != null)
            body.setReadHandler(killwhy);
    }

    public void detach(Cancellable killwhy) {
        if (body != null)
            body.unsetReadHandler(killwhy);
    }

    @Override
    public String toString() {
        return "HTTP/1.1 read channel "+owner.getRoot()+
            " <-> "+owner.getParentContext();
    }

    static StreamComponent getStream(HttpReadChannel channel) {
        return channel.stream;
    }

    static void setHeaderReader(HttpReadChannel channel, ProtocolHeaderReader reader) {
        channel.headerReader = reader;
    }

    static ProtocolHeaderReader getHeaderReader(HttpReadChannel channel) {
        return channel.headerReader;
    }

    static Runnable getHeaderTask(HttpReadChannel channel) {
        return channel.headerTask;
    }

    static boolean watchChildOf(HttpReadChannel channel, ChildCompletable child) {
        return channel.attachChild(child);
    }

    static boolean watchTaskOf(HttpReadChannel channel, TaskHandle task) {
        return channel.attachChild(task);
    }

    static Runnable getDoneTask(HttpReadChannel channel) {
        return channel.doneTask;
    }

    static void setBody(HttpReadChannel channel, HttpBodyStream body) {
        channel.body = body;
    }

    static HttpBodyStream getBody(HttpReadChannel channel) {
        return channel.body;
    }

    static Runnable getBodyTask(HttpReadChannel channel) {
        return channel.bodyTask;
    }

    static void startNext(HttpReadChannel channel) {
        channel.startRequest();
    }

    static boolean shutdownWith(HttpReadChannel channel, int reason) {
        return channel.complete(reason);
    }

    static Http11Stream getOwner(HttpReadChannel channel) {
        return channel.owner;
    }

    private HttpBodyStream body;
    private int requestCount=0;

    private StreamComponent stream;

    private ProtocolHeaderReader headerReader;
    private final Runnable startTask = new StartTask2(this);
    private final Runnable headerTask = new ReadHeaderTask(this);
    private final Runnable bodyTask = new ReadBodyTask(this);
    private final Runnable doneTask = new RequestDoneTask(this);
    final Http11Stream owner;
}

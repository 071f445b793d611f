/*
 * Handles one HTTP request handed over by a dispatcher: it binds to an HttpSession on the
 * connection, gives the application the body, rewrites and writes its reply, then keeps or closes
 * the connection. startOperation or handle attaches the session, moving the connection onto this
 * component when needed, and only then reports this object through the callback. Body access
 * through getHeaders or sendHeaders first answers an Expect header. send rewrites the reply,
 * serializes it into writeBuffer, completes the task and drains; once the buffer is empty, drain
 * returns the session to the dispatcher or closes it. requestHeader doubles as the not-yet-replied
 * flag: it is nulled on reply and many guards test it.
 */
package prirono;

import prirono.collections.util.ParallelArrayMap;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.EtaScanner;
import prirono.syncexec2.HttpSession;
import prirono.syncexec2.ReadOperation;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.Signal;
import prirono.syncexec2.StatusResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Task;
import prirono.util.BinaryData;
import prirono.util.OctoBuffer;
import prirono.util.StringUtil;
import prirono.util.Utf8Builder;

public final class DispatchedHttp extends HttpRequest implements Stream2, StreamLink, PacketHandler
{
    final SyncTSComponent component;
    private final HttpDispatcher dispatcher;
    private HttpRequestHeader requestHeader;
    private final ResultCallback callback;
    final OctoBuffer writeBuffer = new OctoBuffer();
    ComponentMapper readerMapper;
    ComponentMapper writerMapper;
    HttpSession currentOperation;
    ConnectionContext2 channel;
    /**
     * The declared body length clamped at 0, or Long.MAX_VALUE for a transfer-encoded body;
     * sendHeaders sizes its read from it, and decideKeepAlive keeps the connection only when it is
     * under 12000.
     */
    long contentLimit;
    /**
     * decideKeepAlive resets this before each reply is written, so the initial true is
     * overwritten.
     */
    private boolean keepAlive = true;
    private Runnable headerReaderTask;
    /**
     * Created with new String so the token is a distinct object when added and later removed as a
     * preventor.
     */
    static final Object COMPLETION_DELAY = new String("Completion delay for DisptachedHttpImpl");
    private Signal abortSignal;
    private ValueListener activeListener;
    private boolean expectContinueHandled;
    private static final byte[] CONTINUE_RESPONSE = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();
    private ParallelArrayMap extraHeaders;
    /**
     * Set by finishResponse; tells drain to reuse or close the connection once writeBuffer is
     * empty.
     */
    private boolean finishPending;
    

    public boolean isDone() {return false;}


    /**
     * Creates the handler state for a dispatched request.
     */
    DispatchedHttp
    (
        HttpDispatcher dispatcher,
        HttpRequestHeader request,
        String protocol,
        String address,
        SyncTSComponent component,
        ResultCallback callback
    )
    {
        super(component, protocol, address);
        this.component = component;
        this.dispatcher = dispatcher;
        this.requestHeader = request;
        this.callback = callback;
        initHeaders();
    }

    private void initHeaders()
    {
        if (requestHeader.hasHeader(HeaderName.TRANSFER_ENCODING))
        {
            // a transfer-encoded body has no known length
            contentLimit = Long.MAX_VALUE;
        }
        else
        {
            // A negative content length becomes 0, which sendHeaders treats as an empty body.
            contentLimit = Math.max(0, requestHeader.getContentLength());                    
        }
    }
    

    /**
     * Takes over the given session, moving its connection to this component first if needed.
     */
    void startOperation(HttpSession operation)
    {
        // Must run on the session's thread. The connection is moved when the session belongs to
        // another component or its option 15 is Boolean.TRUE, with this object as the
        // PacketHandler for the move; otherwise the session is attached directly.
        operation.getComponent().checkThread();
        if (component != operation.getComponent() || operation.getOption(15, null) == Boolean.TRUE)
        {
            OctoBuffer hb = new OctoBuffer();
            ((ConnectionContext2) operation.openStream(hb)).moveTo(component, hb, this);
        }
        else {finishOperation(operation);}
    }

    /**
     * Sets up and starts the handler for a request arriving on the given connection.
     */
    public void handle(OctoBuffer firstBytes, ConnectionContext2 raw)
    {
        // The session gets the parsed request, and firstBytes are put in front of its input; it is
        // started and registered before being attached.
        HttpSession operation = new HttpSession(raw, true);
        operation.setRequest(requestHeader);
        operation.prependInput(firstBytes);
        operation.start();
        component.registerOperation(operation);
        finishOperation(operation);
    }

    private void finishOperation(HttpSession operation)
    {
        attachOperation(operation);        
        // The callback is told of the request only if this task is still running after the session
        // is attached.
        if (isRunning()) {callback.accept(this);}
    }

    @Override public HttpRequestHeader getSession() {return requestHeader;}
    @Override public ComponentMapper getOutput() {return writerMapper;}
    
    @Override public ComponentMapper getInput() {return readerMapper;}
    
    @Override public ConnectionContext2 newResponse(OctoBuffer sink)
    {
        // After this task stops, a NullChannel carrying a reason derived from the task's state is
        // returned instead of a stream on the session.
        if (isStopped())
        {
            return new NullChannel(component, Reasons.reasonFromState(this));
        }
        else {return (ConnectionContext2) currentOperation.openStream(sink);}
    }

    private void attachOperation(HttpSession task)
    {
        // The mappers come from the channel's parent context and root; headerReaderTask is kept so
        // releaseHeaders can remove the same runnable.
        this.channel = (ConnectionContext2) task.getChannel();
        this.readerMapper = this.channel.getParentContext();
        this.writerMapper = this.channel.getRoot();
        this.currentOperation = task;
        addChild((Task) task);
        headerReaderTask = reasonRunnable(task, "header reader");
        task.addRunnable(headerReaderTask);
    }

    private void releaseHeaders()
    {
        // Reverses attachOperation: the session stops being a child and loses the header reader
        // runnable.
        removeChild((Task) currentOperation);
        currentOperation.removeRunnable(headerReaderTask);
    }
    
    
    /**
     * True once send or complete has nulled requestHeader, that is after a reply; the Expect and
     * body code use it to stop early.
     */
    public boolean isExpectContinueDone() {return requestHeader == null;}

    @Override public void onAbort(Signal reason)
    {
        // Only a running request replies. A reason without a status code is wrapped as 503 in a
        // new signal, kept in abortSignal so that send completes with it instead of the reply's
        // status. The check after reject expects reject to have stopped this task.
        if (isRunning())
        {
            Log.log("Aborting " + this + ": " + reason, 15, "disHTTPreq");
            
            final String desc = Reasons.unwrapReason(reason).toString();

            int code = StatusResult.codeOf(reason);
            if (code == 0)
            {
                code = 503;
                reason = Signal.fromProblem(StatusResult.withCode(code, reason));
            }
            abortSignal = reason;
            reject(code, desc);
            if (!isStopped())
            {
                Assert.expect
                (
                    false,
                    "prirono.socket3.http.server.DispatchedHttpImpl.java(DispatchedHttpImpl.java:189)"
                );
            }
        }
    }

    /**
     * The checks expect a single reply while running. requestHeader is nulled before
     * releaseHeaders and finish, so isExpectContinueDone is already true during both.
     */
    void complete(CompletionResult reason, NoOpStream error)
    {
        if (requestHeader == null)
        {
            Assert.expect(false, "Replied twice to " + this);
        }
        if (!isRunning())
        {
            Assert.expect
            (
                false,
                "prirono.socket3.http.server.DispatchedHttpImpl.java(DispatchedHttpImpl.java:195)"
            );
        }
        // The preventor holds back the end of shutdown until the posted ReleaseCompletionTask runs
        // on the component, after finish has been called below.
        addPreventor(COMPLETION_DELAY);
        component.post(new ReleaseCompletionTask(this, COMPLETION_DELAY));
        requestHeader = null;
        releaseHeaders();
        finish(reason);
    }
    
    
    
    @Override public BodyInput getHeaders()
    {
        // handleExpectContinue runs first because it can reject the request; after a reply the
        // buffered path is taken. A body already held by the header is read inline from its
        // stream, otherwise a BufferedBodyInput reading through this object is used.
        handleExpectContinue();
        BodyInput reader;
        if (!isExpectContinueDone() && requestHeader.hasBody())
        {
            reader = new InlineBodyInput(component, requestHeader.getBodyStream(), true);
        }
        else
        {
            reader = new BufferedBodyInput(this);
        }
        addChild(reader);
        return reader;
    }

    @Override public void sendHeaders(int maxSize, final ValueListener operation)
    {
        // A request without a body and with declared length 0 gets an empty body, so it takes the
        // direct path below.
        if (!requestHeader.hasBody() && contentLimit == 0)
        {
            // inject an empty body
            requestHeader.setBody(BinaryData.EMPTY);
        }
        if (requestHeader.hasBody())
        {
            // activeListener is set only while onValue runs; if the same listener calls back in
            // from its own callback, the request is rejected with 500 instead of recursing.
            if (operation == activeListener)
            {
                Log.log("Infinite recursion through readBodyAsync detected!", 5, "disHTTPreq");
                rejectWithCode(500);
            }
            else
            {
                // we have a direct body
                // guard against infinite recursion if the listener reads the body again
                activeListener = operation;
                operation.onValue(this);
                activeListener = null;
            }
            return;
        }                                
        else
        {
            // really start the read operation 
            final OctoBuffer sink;
            final int abortCondition;
            final long maxRead;
            // Three cases: a transfer-encoded body reads up to maxSize | 1 bytes with abort status
            // 40103; a declared length above maxSize gets 413; otherwise exactly contentLimit
            // bytes are read with 40001. For example maxSize 4096 gives maxRead 4097, and
            // Content-Length 500 gives 500.
            if (contentLimit == Long.MAX_VALUE)
            {
                sink = new OctoBuffer();
                maxRead = maxSize | 1;
                abortCondition = 40103;
            }
            else if (contentLimit > maxSize)
            {
                // request is larger than allowed
                Log.log
                (
                    "Request is larger (" + contentLimit + " b) than " + operation + " allowed (" + maxSize + " b).", 
                    10, "disHTTPreq"
                );
                rejectWithCode(413);
                return;
            }
            else
            {
                // we can determine the max size from the header.
                maxRead = (int) contentLimit;
                sink = new OctoBuffer((int) maxRead);
                abortCondition = 40001;
            }
            // Expect is handled only after the size check, so an oversized request gets 413
            // without a 100 Continue being sent first.
            handleExpectContinue();
            if (isExpectContinueDone())
            {
                // a reply was already sent
                return;
            }
            else
            {
                EtaScanner converter;
                // min and max are both maxRead.
                final ReadOperation read = new ReadOperation
                (
                    (ByteStream) currentOperation.openStream(sink),
                    sink,
                    (int) maxRead,
                    (int) maxRead
                );
                read.start();
                converter = new EtaScanner(read);
                // The watch value is 10000 or maxRead / 50, whichever is larger: maxRead 1000000
                // gives 20000.
                converter.watch(Math.max(10000, ((int) maxRead) / 50));
                read.onComplete
                (
                    new BodyReadHandler(this, read, abortCondition, sink, operation)
                );
            }                            
        }
    }

    private void handleExpectContinue()
    {
        // Runs at most once and only before a reply. Any Expect value other than 100-continue,
        // trimmed and compared ignoring case, gets 417; otherwise the 100 Continue line is queued
        // and drained without finishing.
        if (!expectContinueHandled && requestHeader.hasHeader(HeaderName.EXPECT) && !isExpectContinueDone())
        {
            expectContinueHandled = true;
            String expected = requestHeader.getHeader(HeaderName.EXPECT).trim();
            if (!expected.equalsIgnoreCase("100-continue"))
            {
                reject(417, "We don't understand Expect: " + expected);
                return;
            }
            writeBuffer.writeBytes(CONTINUE_RESPONSE);
            drain(false);
        }                            
    }

    private void rewriteResponse(HttpResponseHeader reply)
    {
        if (currentOperation == null)
        {
            Assert.require
            (
                false, 
                "prirono.socket3.http.server.DispatchedHttpImpl.java(DispatchedHttpImpl.java:326)"
            );
        }

        if (requestHeader == null)
        {
            Assert.require(false, "rewriteResponse() called twice");
        }

        // Extra headers are applied to the reply once and then dropped.
        if (extraHeaders != null)
        {
            for (int ix = 0; ix < extraHeaders.size(); ix++)
            {
                reply.setHeader((HeaderName) extraHeaders.keyAt(ix), (String) extraHeaders.valueAt(ix));
            }
            extraHeaders = null;
        }

        // Must come before applyConnectionHeader, which reads keepAlive.
        decideKeepAlive();

        final int code = reply.getStatusCode();

        // Branch order matters: HEAD loses its body; 1xx, 204 and 304 carry none, and an attempted
        // body turns keep-alive off; other codes of 300 or more without content get the status
        // line plus CRLF as text/plain, adding charset=utf-8 only for non-ASCII lines; a remaining
        // negative length becomes 0.
        if (requestHeader.getMethod() == "HEAD")
        {
            reply.detachBody();
        }
        else if (code < 200 || code == 204 || code == 304)
        {
            // status line only
            if (reply.getContentLength() > 0 || reply.getBodyLength() > 0)
            {
                Log.log
                (
                    "Attempt to return body with " + reply.getStatusLine(),
                    5, "disHTTPreq"
                );
                keepAlive = false;
            }
        }
        else if (code >= 300 && reply.getContentLength() <= 0)
        {
            // use the status line as body
            final String statusLine = reply.getStatusLine();
            final Utf8Builder body = new Utf8Builder();
            body.append(statusLine).append("\r\n");
            reply.setBody(body.buffer);
            reply.setContentType
            (
                StringUtil.isAscii(statusLine) ? 
                    "text/plain" :
                    "text/plain; charset=utf-8"
            );
        }
        else if (reply.getContentLength() < 0)
        {
            Log.log
            (
                "No content set with " + reply.getStatusLine(),
                5, "disHTTPreq"
            );
            // still allow keepAlive since we can recover from this.
            reply.setContentLength(0);            
        }

        applyConnectionHeader(reply);
    }
    

    /**
     * Keeps the connection only when a dispatcher can reuse it, the request asks for keep-alive,
     * the channel can move, the method is not CONNECT and the body is under 12000 bytes; a
     * transfer-encoded request always closes.
     */
    private void decideKeepAlive()
    {
        // keep the connection only for requests with small bodies
        keepAlive = false;
        if (dispatcher == null || !requestHeader.isKeepAlive() || !(channel instanceof ConnectionContext2))
        {
            return;
        }
        if (!channel.canMove())
        {
            return;
        }

        if (requestHeader.getMethod() == "CONNECT")
        {
            keepAlive = false;
        }
        else if (contentLimit < 12000)
        {
            keepAlive = true;
        }
    }

    /**
     * Rewrite the Connection-header of the reply or add it.
     */
    private void applyConnectionHeader(HttpResponseHeader reply)
    {
        reply.normalizeConnection();

        // An HTTP/1.0 client gets a 1.0 reply and an explicit keep-alive header when the
        // connection is kept; any other client gets 1.1, with Connection: close when it is not.
        if (requestHeader.getVersion().equals("HTTP/1.0")
            && reply.getVersion().startsWith("HTTP/"))
        {
            // go to http 1.0 only for http 1.0 clients
            reply.setProtocol("HTTP/1.0");
            // set connection status header if desired - as it is not set by default in http 1.0.
            if (keepAlive) 
            {
                reply.addHeader(HeaderName.CONNECTION, "keep-alive");
            }
        }
        else
        {
            if (reply.getVersion().equals("HTTP/1.0"))
            {
                reply.setProtocol("HTTP/1.1");
            }

            if (!keepAlive)
            {
                reply.addHeader(HeaderName.CONNECTION, "close");
            }
        }
    }


    private CompletionResult createCompletion(HttpResponseHeader reply)
    {
        final int code = reply.getStatusCode();
        final String line = reply.getReasonPhrase();
        return new StatusResult(code, new SentMessage(this, code, line));
    }

    /**
     * A stopped request only clears requestHeader, and one already replied to is logged and
     * ignored. Otherwise the order is: rewrite, add Date if the component has a clock, serialize,
     * complete with abortSignal if set, and then finishResponse, which expects requestHeader to be
     * null.
     */
    @Override public final void send(HttpResponseHeader reply)
    {
        if (isStopped())
        {
            requestHeader = null;
            return;
        }

        if (isExpectContinueDone())
        {
            Log.log
            (
                this + " seems to have replied but is not shut down!", 
                5, "disHTTPreq"
            );
            return;
        }

        rewriteResponse(reply);

        if (reply.getHeader(HeaderName.DATE) == null) 
        {
            SyncTSComponent comp = getComponent();
            if (comp.hasTime())
            {
                // add a date header if the component provides the time
                reply.setDate(comp.currentTime());
            }
        }

        reply.writeTo(writeBuffer);
        if (abortSignal != null) {complete(abortSignal, null);}
        else {complete(createCompletion(reply), null);}            
        finishResponse();
    }

    void finishResponse()
    {
        // Must follow complete. While the session still runs, finishPending is set so drain reuses
        // or closes the connection after the last byte.
        if (requestHeader != null)
        {
            Assert.expect(false, "prirono.socket3.http.server.DispatchedHttpImpl.java(DispatchedHttpImpl.java:508)");
        }
        if (!currentOperation.isStopped())
        {
            finishPending = true;
            drain(false);
        }
    }

    public void release() {drain(true);}
    
    /**
     * Writes until writeBuffer is empty or a write makes no progress. On a stall with finish
     * false, this object registers as a listener on the channel. When the buffer is empty, finish
     * true unregisters it, and a pending finish hands the session back with true and 10000 if
     * keepAlive holds, or closes the channel once written.
     */
    private void drain(boolean finish)
    {
        while (true)
        {
            if (writeBuffer.isEmpty())
            {
                if (finish) {channel.removeListener(this);}
                if (finishPending) 
                {
                    if (keepAlive)
                    {
                        dispatcher.reuse(currentOperation, true, 10000);
                    }
                    else
                    {
                        StreamCloser.closeWhenWritten(channel, writeBuffer);
                    }
                }
                return;
            }
            else if (channel.write(writeBuffer) == 0)
            {
                if (!finish) {channel.addListener(this);}
                return;
            }
        }
    }

    @Override public String toString()
    {
        if (requestHeader != null)
        {
            return "HTTP " + requestHeader.getMethod() + " of " + 
                requestHeader.getFile() + " from " + writerMapper;
        }
        else 
        {
            return "HTTP request for " + prefix + path + " from " + channel;
        }
    }    

    static HttpRequestHeader requestOf(DispatchedHttp source) {return source.requestHeader;}

    /**
     * Lets the shutdown finish that the given object held back.
     */
    static final class ReleaseCompletionTask implements Runnable
    {
        private final DispatchedHttp owner;
        private final Object hold;

        ReleaseCompletionTask(DispatchedHttp owner, Object hold)
        {
            this.owner = owner;
            this.hold = hold;
        }

        /**
         * Removes the hold set in complete so the owner's shutdown can end.
         */
        public void run() {owner.removePreventor(hold);}
    }

    static boolean delegateShutdown(DispatchedHttp source, ShutdownTarget mappingTarget, String label)
    {
        return source.shutdownWithStatusOf(mappingTarget, label);
    }    
}

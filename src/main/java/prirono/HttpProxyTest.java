package prirono;

import prirono.syncexec2.HttpResponseReader;
import prirono.syncexec2.Operation;
import prirono.syncexec2.OperationAttemptSequential;
import prirono.syncexec2.TaskSequence;
import prirono.util.BaseCodec;
import prirono.util.Encoding;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/**
 * An HTTP probe of a TcpExamOperation: it connects to the destination and sends an HTTP request
 * there, either a GET of an absolute URL (as to a proxy, so that a transparent or configured proxy
 * on the way may answer) or a CONNECT (a tunnel, also for a relay). The answer tells whether HTTP
 * gets through and whether a proxy is on the way (Via, Proxy-Authenticate or a 407). A proxy that
 * asks for authentication is asked again, on a new connection, with the credentials of the
 * settings "proxyuser" and "proxypassword" if there are any.
 *
 * The steps run in order, each started by doStep once the previous one succeeded: connect, send
 * the request, read the answer (StartTask3), judge it; after a 407: connect again, send the
 * authenticated request (AuthHeaderSender), read and judge its answer (AuthHeaderReceiver).
 */
public final class HttpProxyTest extends TaskSequence implements ExamProbe {

    private static final int CONNECTING = 0;
    private static final int SENDING = 1;
    private static final int RECEIVING = 2;
    private static final int JUDGING = 3;
    private static final int AUTH_CONNECTING = 4;
    private static final int AUTH_SENDING = 5;
    private static final int AUTH_RECEIVING = 6;

    private final TcpExamOperation exam;
    private final boolean useConnect;
    private final HostPort2 target;
    private final boolean relay;

    private int step = CONNECTING;
    private ConnectionContext2 connection;
    private Operation current;
    private boolean proxyDetected;
    private boolean authenticated;
    private int httpStatus;
    private XmlNode result;

    private final Runnable errorTask = new StepTask(this);

    /**
     * @param exam       the examination the probe belongs to
     * @param useConnect true to ask for a tunnel with CONNECT, false to GET an absolute URL
     * @param target     the destination
     * @param relay      true if the tunnel leads to a relay; the tunnel alone is the result
     */
    HttpProxyTest(TcpExamOperation exam, boolean useConnect, HostPort2 target, boolean relay) {
        super(exam.component);
        this.exam = exam;
        this.useConnect = useConnect;
        this.target = target;
        this.relay = relay;
    }

    @Override
    protected void launch() {
        connect();
    }

    private void connect() {
        if (isLogging(this)) {
            logMessage(this, "connects to " + target);
        }
        final ConnectingStream connecting = new TcpAddress2(target).createSession(getSink(), ConnectOptions.DIRECT);
        current = connecting;
        runWithFallback(connecting, new TsHttpConnectTask(this, connecting, target, new ConnectedLog(this)), errorTask);
    }

    /**
     * Runs the step after the one that just succeeded.
     */
    private void nextStep() {
        switch (step) {
        case CONNECTING:
            step = SENDING;
            sendRequest();
            break;
        case SENDING:
            step = RECEIVING;
            new StartTask3(this).run();
            break;
        case RECEIVING:
            step = JUDGING;
            judge(((HttpResponseReader) current).getResponse());
            break;
        case AUTH_CONNECTING:
            step = AUTH_SENDING;
            new AuthHeaderSender(this).run();
            break;
        case AUTH_SENDING:
            step = AUTH_RECEIVING;
            new AuthHeaderReceiver(this).run();
            break;
        default:
            // The last read is judged by its own callback.
            break;
        }
    }

    private void sendRequest() {
        final HttpRequestHeader h = buildRequest(this, true);
        if (isLogging(this)) {
            logMessage(this, "sendHeader [" + target + "]\n" + h);
        }
        connectWith(this, new OperationAttemptSequential(connection, h.toBytes()), errorTask);
    }

    /**
     * Judges the answer to the request: a 407 with credentials at hand leads to the
     * authenticated request, a 2xx ends the probe with success, anything else ends it failed.
     */
    private void judge(HttpResponseHeader response) {
        if (response == null) {
            failWithStatus(40104);
            return;
        }
        httpStatus = response.getStatusCode();
        if (response.getHeader(HeaderName.intern("Via")) != null
            || response.getHeader(HeaderName.PROXY_AUTHENTICATE) != null
            || httpStatus == 407) {
            proxyDetected = true;
        }
        if (isLogging(this)) {
            logMessage(this, "got [" + target + "]\n" + response);
        }
        if (httpStatus == 407 && !authenticated && credentials() != null) {
            authenticated = true;
            step = AUTH_CONNECTING;
            connect();
            return;
        }
        result = new XmlNode("http");
        result.setAttribute("target", target.toString());
        result.setAttribute("method", useConnect ? "CONNECT" : "GET");
        result.setAttribute("status", String.valueOf(httpStatus));
        result.setAttribute("proxy", String.valueOf(proxyDetected));
        result.setAttribute("authenticated", String.valueOf(authenticated));
        if (relay) {
            result.setAttribute("relay", "true");
        }
        final String server = response.getHeader(HeaderName.SERVER);
        if (server != null) {
            result.setAttribute("server", server);
        }
        if (httpStatus >= 200 && httpStatus < 300) {
            complete(40001);
        } else {
            failWithStatus(40100);
        }
    }

    /**
     * @return "user:password" from the settings, or null if there is no user
     */
    private String credentials() {
        final String user = context.getSetting("proxyuser");
        if (user == null) {
            return null;
        }
        final String password = context.getSetting("proxypassword");
        return user + ":" + (password == null ? "" : password);
    }

    /**
     * The current step failed, or (after a send) succeeded: a failed operation ends the probe with
     * its status, a successful one leads to the next step.
     */
    void stepDone() {
        if (isShutdown()) {
            return;
        }
        if (current != null && !current.isSuccessful()) {
            if (isLogging(this)) {
                logMessage(this, "failed in step " + step + ": " + current.describeStatus());
            }
            failWithStatus(current.getStatusCode());
            return;
        }
        nextStep();
    }

    // ---- ExamProbe

    public void setCompletionHandler(Runnable handler) {
        registerRunnable(handler);
    }

    @Override
    public XmlNode getResult() {
        return result;
    }

    public int getShutdownCode() {
        return getStatusCode();
    }

    public boolean isProxyDetected() {
        return proxyDetected;
    }

    public boolean isDirect() {
        return isSuccessful() && !proxyDetected;
    }

    // ---- the outcome as the proxy connector reads it

    /**
     * @return the report of the probe
     */
    public XmlNode getReply() {
        return result;
    }

    public int resultCode() {
        return getStatusCode();
    }

    public boolean succeeded() {
        return isSuccessful();
    }

    /**
     * @return the report of the probe
     */
    public XmlNode kind() {
        return result;
    }

    /**
     * @return true if no proxy was seen on the way
     */
    public boolean auth() {
        return isDirect();
    }

    /**
     * @return true if only a tunnel was asked for
     */
    public boolean endpoint() {
        return useConnect;
    }

    @Override
    public String toString() {
        return "HTTP " + (useConnect ? "CONNECT" : "GET") + " probe to " + target + (relay ? " (relay)" : "")
            + " of " + exam + ": " + describeStatus();
    }

    // ---- for the step tasks

    static boolean isLogging(HttpProxyTest test) {
        return ProxyExaminer.isDebugMode();
    }

    static void logMessage(HttpProxyTest test, String message) {
        Log.log(test.target + ": " + message, 15, "pe.TsHTTP");
    }

    static HostPort2 getServer(HttpProxyTest test) {
        return test.target;
    }

    static ConnectionContext2 getConnection(HttpProxyTest test) {
        return test.connection;
    }

    /**
     * Takes the new connection; it closes when the probe ends.
     */
    static void setConnection(HttpProxyTest test, ConnectionContext2 connection) {
        test.connection = connection;
        test.tryAttach(connection);
    }

    static boolean usesConnect(HttpProxyTest test) {
        return test.useConnect;
    }

    /**
     * @return true if the connection is made by the probe itself, not through a tunnel, so its
     *         local end is our own address
     */
    static boolean isFromComponent(HttpProxyTest test) {
        return !test.useConnect;
    }

    /**
     * Runs the operation as the current step; then runs once it is over, whatever the outcome.
     */
    static void connectWith(HttpProxyTest test, Operation operation, Runnable then) {
        test.current = operation;
        test.runWithFallback(operation, then, then);
    }

    /**
     * @return the task that ends the probe if the current step failed and goes on otherwise
     */
    static Runnable getErrorTask(HttpProxyTest test) {
        return test.errorTask;
    }

    /**
     * The step on the connection succeeded: the next one runs.
     */
    static void doStep(HttpProxyTest test, ConnectionContext2 connection) {
        if (test.isShutdown()) {
            return;
        }
        test.connection = connection;
        test.nextStep();
    }

    /**
     * Judges the answer to the authenticated request.
     */
    static void evaluate(HttpProxyTest test, HttpResponseHeader response) {
        if (!test.isShutdown()) {
            test.judge(response);
        }
    }

    /**
     * @param initial true for the first request, false for the one with credentials
     * @return the request: CONNECT host:port or GET http://host:port/ in HTTP/1.1
     */
    static HttpRequestHeader buildRequest(HttpProxyTest test, boolean initial) {
        final String hostPort = test.target.toString();
        final HttpRequestHeader h = test.useConnect
            ? new HttpRequestHeader("CONNECT", hostPort, "HTTP/1.1")
            : new HttpRequestHeader("GET", "http://" + hostPort + "/", "HTTP/1.1");
        h.setHeader(HeaderName.HOST, hostPort);
        h.setHeader(HeaderName.intern("Proxy-Connection"), "keep-alive");
        if (!test.useConnect) {
            h.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
        }
        h.ensureUserAgent();
        if (!initial) {
            final String credentials = test.credentials();
            if (credentials != null) {
                h.setHeader(HeaderName.PROXY_AUTHORIZATION,
                    "Basic " + Encoding.encode(new OctoBuffer(BaseCodec.stringToBytes(credentials))));
            }
        }
        return h;
    }

    /**
     * Goes on with the probe after a step ended: see stepDone.
     */
    static final class StepTask implements Runnable {
        private final HttpProxyTest test;

        StepTask(HttpProxyTest test) {
            this.test = test;
        }

        public void run() {
            test.stepDone();
        }
    }

    /**
     * Tells the log that the connection is up.
     */
    static final class ConnectedLog implements Runnable {
        private final HttpProxyTest test;

        ConnectedLog(HttpProxyTest test) {
            this.test = test;
        }

        public void run() {
            if (isLogging(test)) {
                logMessage(test, "connected");
            }
        }
    }
}

/*
 * Starts a proxy authentication exchange as a timed operation. doStart gets an authentication
 * session from the connect options, prepares the request header and runs a ConnectOperation whose
 * outcome goes to a ProxyChallengeTask. The static accessors let other classes in the package read
 * the proxy context, read and replace the credentials text, and end the operation with a status
 * code and its matching reason.
 */
package prirono;

import prirono.platform2.ProtocolHandler;
import prirono.syncexec2.ConnectOperation;
import prirono.syncexec2.TimedOperation;

public final class AuthRequestHandler extends TimedOperation {
    private final ConnectionContext2 request;
    private final HttpRequestHeader context;
    private final ConnectOptions state;
    private String responseText;
    private ProtocolHandler session;

    public AuthRequestHandler(ConnectionContext2 out, HttpRequestHeader req, ConnectOptions hcc) {
        super(out.getComponent());
        request = out;
        context = req;
        state = hcc;
    }

    @Override
    protected void doStart() {
        final ProtocolHandler ph;
        // If there is no auth configuration, or it yields no session, the operation fails at once
        // with status 40001. The response text is set to an empty string, so callers reading it
        // after this failure get "" rather than null.
        if (state.auth == null || (ph = state.auth.createSession()) == null) {
            responseText = "";
            failWithStatus(40001);
            return;
        }
        startWith(ph);
        context.setProtocol("HTTP/1.1");
        context.ensureUserAgent();
        Log.log(context, "Sendning first request for authentication to "+request, 15, "socksys");
        final ConnectOperation cb = new ConnectOperation(request, context, false, false, null);
        startOperationWith(cb, new ProxyChallengeTask(this, cb, ph));
    }

    /**
     * The request runs with this authentication session, which answers the proxy's challenge.
     */
    private void startWith(ProtocolHandler handler) {
        session = handler;
    }

    public String getResponseText() {
        return responseText;
    }

    static ConnectionContext2 getProxy(AuthRequestHandler handler) {
        return handler.request;
    }

    /**
     * getCredentials and setCredentials work on the same responseText field that getResponseText
     * returns.
     */
    static String getCredentials(AuthRequestHandler handler) {
        return handler.responseText;
    }

    static void setCredentials(AuthRequestHandler handler, String credentials) {
        handler.responseText = credentials;
    }

    static void finish(AuthRequestHandler handler, int code) {
        handler.shutdown(code, prirono.syncexec2.Reasons.reasonFor(code));
    }
}

/*
 * Handles a proxy's answer to a connect. A 2xx status needs no authentication, so credentials
 * become empty and the proxy finishes with 40035. Otherwise the protocol handler answers the
 * challenge, the answer is stored as a header line, and the proxy finishes with 40001.
 */
package prirono;

import prirono.platform2.ProtocolHandler;
import prirono.p.cjava.noobfs.AuthenticateException;

public class ProxyChallengeTask implements Runnable {
    final private prirono.syncexec2.ConnectOperation challenge;
    final private ProtocolHandler authenticator;
    final AuthRequestHandler proxy;

    ProxyChallengeTask(AuthRequestHandler x, prirono.syncexec2.ConnectOperation operation, ProtocolHandler protocol) {
        proxy = x;
        challenge = operation;
        authenticator = protocol;
    }

    public void run() {
        Log.log(challenge.getResult(), "Got challenge from proxy " + AuthRequestHandler.getProxy(proxy), 15, "socksys");
        // Integer division maps 200 through 299 to 2; for example, 407 / 100 is 4, so a 407
        // proceeds to authentication.
        if (challenge.getResult().getStatusCode() / 100 == 2) {
            AuthRequestHandler.setCredentials(proxy, "");
            AuthRequestHandler.finish(proxy, 40035);
            return;
        }
        try {
            AuthRequestHandler.setCredentials(proxy, authenticator.authenticate(challenge.getResult()));
            // A null answer becomes an empty string. Otherwise it is wrapped as "<primaryType>:
            // NTLM <token>" followed by CRLF, forming a complete header line.
            if (AuthRequestHandler.getCredentials(proxy) == null)
                AuthRequestHandler.setCredentials(proxy, "");
            else
                AuthRequestHandler.setCredentials(proxy, ProtocolHandler.primaryType + ": NTLM " + AuthRequestHandler.getCredentials(proxy) + "\r\n");
        } catch (AuthenticateException ex) {
            // A failed authentication is logged and leaves empty credentials, but the code still
            // falls through to finish with 40001.
            Log.log(ex, "Aborting authentication", 12, "socksys");
            AuthRequestHandler.setCredentials(proxy, "");
        }
        AuthRequestHandler.finish(proxy, 40001);
    }
}

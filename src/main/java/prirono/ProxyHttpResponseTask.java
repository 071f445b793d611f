/*
 * Runnable that handles the end of one HTTP test through a proxy. It logs the outcome, and on
 * success stores a ProxyResult stamped with the current time and closes the connector with 0x9C41.
 * It always lowers the connector's count, closing with 0x9C43 when the count reaches zero.
 */
package prirono;

public class ProxyHttpResponseTask implements Runnable {
    final ProxyConnector owner;
    private final HostPort2 proxy;
    private final HttpProxyTest test;

    ProxyHttpResponseTask(ProxyConnector proxyConnector, HostPort2 hostport, HttpProxyTest http) {
        owner = proxyConnector;
        proxy = hostport;
        test = http;
    }

    public void run() {
        if (ProxyConnector.isDebugEnabled()) {
            Log.log("Http connection through proxy at " + proxy + " finished with status " + test.statusText(), 15, "pe.CToPES");
        } else if (test.resultCode() == 0x9CA9) Log.log("Http connection through proxy at " + proxy + " timed out.", 10, "pe.CToPES");
        if (test.succeeded()) {
            ProxyConnector.setCurrentProxy(owner, new ProxyResult(proxy, owner.clock.now(), test.kind(), test.auth(), test.endpoint()));
            ProxyConnector.closeWith(owner, 0x9C41);
        }
        int c = ProxyConnector.getCount(owner) - 1;
        ProxyConnector.setCount(owner, c);
        if (c == 0) ProxyConnector.closeWith(owner, 0x9C43);
    }
}

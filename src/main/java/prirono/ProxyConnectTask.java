package prirono;

/**
 * Runs when an HTTP proxy has answered a CONNECT request: a 2xx answer makes the tunnelled
 * connection the stream of the connect; any other answer fails it.
 */
public final class ProxyConnectTask implements Runnable {
    private final HttpUrlStream proxyStream;
    private final ConnectingStream result;
    private final String address;

    ProxyConnectTask(HttpUrlStream proxyStream, ConnectingStream result, String address) {
        this.proxyStream = proxyStream;
        this.result = result;
        this.address = address;
    }

    public void run() {
        final HttpResponseHeader reply = proxyStream.response;
        final int status = reply == null ? 0 : reply.getStatusCode();
        if (status < 200 || status >= 300 || proxyStream.carrier == null) {
            Log.log("Proxy refused CONNECT to " + address + ": " + status, 12, "socksys");
            result.failWithStatus(40120);
            return;
        }
        // The tunnel now belongs to the connect; the proxy stream no longer reads from it.
        proxyStream.keepAlive = false;
        result.attachStream(proxyStream.carrier.session);
    }

    @Override
    public String toString() {
        return "CONNECT " + address + " through " + proxyStream;
    }
}

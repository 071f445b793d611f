package prirono;

import java.io.IOException;

/**
 * Listening connection that wraps a StreamSource and turns each opened stream into a
 * TcpSocketChannel.
 */
public final class ListeningSocket extends AbstractConnection {

    private StreamSource serverSocket;

    final TcpSelector host;

    ListeningSocket(TcpSelector host, StreamSource socket)
            throws IOException {
        super(host, socket);
        this.host = host;
        serverSocket = socket;
    }

    /**
     * Returns null rather than blocking or throwing when the source has no pending stream, so
     * callers must null-check.
     */
    public Connection accept() throws IOException {
        ConnectionRequest sock = serverSocket.openStream();
        if (sock == null)
            return null;
        // Accepted channels share this listener's selector.
        return new TcpSocketChannel(host, sock, true);
    }

    public ServerAddress getSocketAddress() {
        return serverSocket.getAddress();
    }

    @Override
    public String toString() {
        return "ListeningSocket:" + serverSocket;
    }

}

package prirono;

/**
 * The outcome of connecting to a datagram address: it ends with the connected socket or fails
 * with a code.
 */
public interface SocketCallback {
    void fail(int code);

    void succeed(Listener connected);

    /**
     * The connected socket, or null.
     */
    Listener getSocket();
}

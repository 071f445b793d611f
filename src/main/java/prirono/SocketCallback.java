package prirono;

/**
 * The outcome of connecting to a datagram address: it ends with the connected socket or fails
 * with a code.
 */
public interface SocketCallback extends prirono.syncexec2.ChildCompletable {
    void fail(int code);

    void succeed(SocksChannelBase connected);

    /**
     * The connected socket, or null.
     */
    SocksChannelBase getSocket();
}

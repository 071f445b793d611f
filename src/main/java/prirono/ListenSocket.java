package prirono;

import java.io.IOException;

/**
 * A TCP server socket as an AbstractSocketFactory creates it: options are set before it is bound.
 */
public interface ListenSocket {

    /**
     * @param reuse true if the local address may be reused
     */
    void setReuseAddress(boolean reuse);

    /**
     * @param local the local address, or null for any address and an ephemeral port
     * @throws IOException if the socket cannot be bound
     */
    void bind(HostPort2 local) throws IOException;

    /**
     * Closes the socket; closing it twice does nothing.
     * @throws IOException if closing fails
     */
    void close() throws IOException;
}

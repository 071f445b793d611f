package prirono;

import prirono.util.BufferChain;

/**
 * Told when a connection is established, together with the input that came with it.
 */
public interface ConnectCallback {

    /**
     * @return true while the callback can take a connection
     */
    boolean isReady();

    /**
     * @param input the data already received on the new connection, if any
     * @param newChannel the new connection
     */
    void connected(BufferChain input, ConnectionContext2 newChannel);
}

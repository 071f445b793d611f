package prirono;

/**
 * Takes a fresh datagram channel; a channel that is not yet bound is handed over again once it
 * is (see ConnectTask6).
 */
public interface ChannelConnector {

    /**
     * @param newSocket the channel that appeared or became bound
     */
    void onSocketReady(SocksChannelBase newSocket);
}

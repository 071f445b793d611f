package prirono;

/**
 * Receives channels that have appeared.
 */
public interface ChannelAcceptor extends ChannelEndpoint {
    /**
     * Tells the acceptor that a channel has appeared.
     */
    public void accept(ChannelRegistry ch);
}

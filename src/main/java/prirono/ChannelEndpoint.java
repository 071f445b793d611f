package prirono;

/**
 * Marker for objects that take part in handing channels around; ChannelAcceptor extends it.
 */
public interface ChannelEndpoint {
}

package prirono;

/**
 * Marks the listeners that datagram dispatchers of a socket system report new connections to.
 */
public interface ListenerSet {
}

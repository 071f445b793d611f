package prirono;

/**
 * The listeners of a socket system that are told of new connections.
 */
public interface ConnectionListener extends ListenerSet {
}

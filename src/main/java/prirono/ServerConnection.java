package prirono;

/**
 * A connection to a server offered by a platform backend.
 */
public interface ServerConnection {
}

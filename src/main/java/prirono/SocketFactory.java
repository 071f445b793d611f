package prirono;

/**
 * Marks a source of socket attributes.
 */
public interface SocketFactory {
}

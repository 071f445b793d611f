package prirono;

/**
 * What a SocketCreator makes for a channel owner from a path and settings.
 */
public interface SslManager {
}

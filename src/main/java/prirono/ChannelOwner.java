package prirono;

/**
 * The component that owns the channels of an SslManager made by a SocketCreator; a marker type.
 */
public interface ChannelOwner {
}

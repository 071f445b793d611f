package prirono;

/**
 * Provides the packet listener that reads from a channel.
 */
public interface Provider {
    SocketListener2 getValue();
}

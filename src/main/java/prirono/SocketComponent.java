package prirono;

/**
 * A part of the socket system that socket events are handled by.
 */
public interface SocketComponent {
}

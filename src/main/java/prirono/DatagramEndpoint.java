package prirono;

/**
 * Marks a socket that sends and receives datagrams.
 */
public interface DatagramEndpoint {
}

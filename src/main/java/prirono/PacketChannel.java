package prirono;

/**
 * The reliable byte stream a packet factory makes for a packet socket.
 */
public interface PacketChannel extends Channel2 {
}

package prirono;

/**
 * A stream that takes the datagrams of its underlying datagram socket.
 */
public interface PacketHandler3 {

    void onPacket(ReceivedDatagram datagram);
}

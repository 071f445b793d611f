package prirono;

/**
 * A stream that takes the datagrams of its underlying datagram socket.
 */
public interface PacketHandler3 {

    void onResult(ReceivedDatagram datagram);

    /**
     * Takes the channel that wraps this one.
     */
    void setListener(ConnectionContext2 wrapper);
}

package prirono;

import prirono.util.OctoBuffer;

/**
 * The raw socket a datagram arrived on; a ReceivedDatagram keeps it to send replies to the peer.
 */
public interface AddressedHandler {

    /**
     * Sends the readable bytes of data to the raw peer address, through the buffer.
     * @param buffer the datagram buffer used for sending
     * @param data the bytes to send
     * @param timeout at most this many ms are waited; 0 for no wait
     * @param peer the raw address of the peer
     * @return true if the datagram was sent
     */
    boolean sendTo(AddressedBuffer buffer, OctoBuffer data, int timeout, Object peer);
}

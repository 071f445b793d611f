package prirono;

import prirono.util.OctoBuffer;

/**
 * Decodes the datagrams that arrive for it; a ReceivedDatagram keeps the handler it came from.
 */
public interface AddressedHandler {

    /**
     * @param reader the datagram as received
     * @param target the buffer the payload is decoded into
     * @param quota at most this many bytes are decoded; 0 for no limit
     * @param peer the address the datagram came from
     * @return true if the datagram was decoded
     */
    boolean decode(AddressedBuffer reader, OctoBuffer target, int quota, Object peer);
}

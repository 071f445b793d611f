package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A packet format: it makes the streams carried in its packets and writes and reads its frames.
 */
public interface PacketProtocol extends ConnectionFactory3 {

    /**
     * Makes a stream carried in packets of this format.
     *
     * @param listener gets the packets of the stream
     * @param login the name of the stream, for logging
     * @param settings the settings of the stream
     * @param flags the largest packet payload
     */
    Channel2 createPacket(PacketListener listener, String login, Settings settings, short flags);

    /**
     * Writes the packet as a frame of this format.
     */
    void writeFrame(BaseItem packet, OctoBuffer sink);

    /**
     * Reads a frame of this format sent from one address to another.
     */
    BaseItem readFrame(DataReader packet, HostPort2 fromAddress, HostPort2 toAddress) throws ContextException;

    /**
     * @return the name of the format, e.g. "rpacket2"
     */
    String getProtocolName();
}

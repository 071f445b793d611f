package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * The packet format "rpacket4": frames are written and read with format code 4, and its streams
 * are the same as those of "rpacket2".
 */
public class RPacket4Protocol implements SocketCreator {

    RPacket4Protocol() {
    }

    public Selectable newChannel(PacketListener listener, String login, Settings settings, short flags) {
        return new TcpLikeConnection(listener, login, settings, flags, null);
    }

    /**
     * Writing and reading both use format code 4, so readFrame reads back frames written here.
     */
    public void writeFrame(BaseItem packet, OctoBuffer sink) {
        Packet.write((short) 4, (Packet) packet, sink);
    }

    public BaseItem readFrame(DataReader packet, HostPort2 fromAddress, HostPort2 toAddress) throws ContextException {
        return Packet.read((short) 4, packet, fromAddress, toAddress);
    }

    public String getFormatName() {
        return "rpacket4";
    }
}

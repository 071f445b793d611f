package prirono;

import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

/**
 * A datagram of the UDP payload probe: an XML node naming the host, the payload size under test
 * and the priority of the transport. A probe is padded with spaces up to the size under test; the
 * follow-up that goes after it is small, so the server learns of the probe even when the probe
 * itself was too large to get through.
 */
public final class ProbePacket {

    private final XmlNode node;
    private final int size;

    private ProbePacket(String type, String host, int size, int priority, boolean padded) {
        this.node = new XmlNode("udpprobe");
        this.node.setAttribute("type", type);
        this.node.setAttribute("host", host);
        this.node.setAttribute("size", String.valueOf(size));
        this.node.setAttribute("priority", String.valueOf(priority));
        this.size = padded ? size : 0;
    }

    /**
     * A probe of the given payload size.
     */
    static ProbePacket probe(String host, int size, int priority) {
        return new ProbePacket("probe", host, size, priority, true);
    }

    /**
     * The follow-up of a probe of the given payload size.
     */
    static ProbePacket followUp(String host, int size, int priority) {
        return new ProbePacket("followup", host, size, priority, false);
    }

    /**
     * @return the datagram payload: the XML text, for a probe padded with spaces to its size
     */
    OctoBuffer toBuffer() {
        OctoBuffer buffer = new OctoBuffer(Math.max(this.size, 128));
        this.node.writeTo(buffer);
        while (buffer.remaining() < this.size) {
            buffer.writeByte(' ');
        }
        return buffer;
    }

    @Override
    public String toString() {
        return this.node.toXmlString();
    }
}

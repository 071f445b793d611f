package prirono.util;

/**
 * A byte buffer sized for one packet, with room in front for headers to be prepended.
 */
public class PacketBuffer extends OctoBuffer {

    public PacketBuffer(int capacity) {
        super(capacity);
    }
}

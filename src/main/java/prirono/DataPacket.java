package prirono;

/**
 * The data of one stream packet: payload bytes (a range of an array) with the flags of the first
 * (syn) and the last (fin) packet of the stream.
 */
public final class DataPacket {

    /** Set on the first packet of a stream. */
    final boolean syn;
    /** The array holding the data. */
    byte[] payload;
    /** Start of the data in payload. */
    int offset;
    /** Number of data bytes. */
    int length;
    /** Set on the last packet of a stream. */
    final boolean lastFlag;

    DataPacket(boolean syn, byte[] payload, int offset, int length, boolean lastFlag) {
        this.syn = syn;
        this.payload = payload;
        this.offset = offset;
        this.length = length;
        this.lastFlag = lastFlag;
    }

    /**
     * Checks that the data range lies within the payload array.
     */
    void validate() {
        int size = payload == null ? 0 : payload.length;
        if (offset < 0 || length < 0 || offset + length > size) {
            Assert.check(false, "Packet data " + offset + "+" + length + " outside " + size + "-byte payload");
        }
    }

    /**
     * Makes the payload array hold exactly the data bytes, copying them if the array is larger.
     */
    void trim() {
        if (payload == null) {
            payload = new byte[0];
            offset = 0;
            length = 0;
            return;
        }
        if (offset != 0 || length != payload.length) {
            byte[] data = new byte[length];
            System.arraycopy(payload, offset, data, 0, length);
            payload = data;
            offset = 0;
        }
    }

    @Override
    public String toString() {
        return "DataPacket(" + length + " bytes" + (syn ? ", syn" : "") + (lastFlag ? ", fin" : "") + ")";
    }
}

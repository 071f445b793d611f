package prirono.util;

/**
 * Writes binary values as text for XML attributes.
 */
public final class Encoding {

    private Encoding() {
    }

    /** The readable bytes of the data in base64; the data is not consumed. */
    public static String encode(BinaryData data) {
        return BaseCodec.bufferToString(data);
    }
}

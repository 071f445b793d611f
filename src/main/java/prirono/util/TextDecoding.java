package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Makes character decoders for message bodies.
 */
public final class TextDecoding {

    private TextDecoding() {
    }

    /**
     * A decoder for the charset named by the content type, such as
     * "text/xml; charset=utf-8"; without a charset parameter the encoding is detected.
     */
    public static CharSource createDecoder(String contentType, DataReader reader)
            throws UnsupportedEncodingException {
        return CharsetDecoder.createDecoder(contentType, reader);
    }

    /** A decoder that detects the encoding from the data. */
    public static CharSource createAutoDecoder(DataReader reader) {
        return CharsetDecoder.createAutoDecoder(reader);
    }
}

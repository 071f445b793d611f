package prirono;

import prirono.util.ByteArray;

/**
 * Reads a counter value, as a short, an int, or from a serialized buffer.
 */
public interface ValueReader {

    short getShortValue();

    int getIntValue();

    /**
     * Reads the value kept in the buffer for the given key.
     *
     * @return the value read
     */
    int readValue(ByteArray buf, long v);
}

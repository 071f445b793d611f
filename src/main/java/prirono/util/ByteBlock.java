package prirono.util;

/**
 * Wraps a byte array.
 **/
public final class ByteBlock implements Block {

    /**
     * Holds the caller's array without copying it.
     */
    public ByteBlock(byte [] _bytes) {
        bytes = _bytes;
    }

    byte [] bytes;
}

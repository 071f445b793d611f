package prirono.util;

/**
 * Readable bytes that can be copied into a buffer or an array without being consumed.
 */
public interface ByteStream {
    /** The number of readable bytes. */
    public int digestLength();

    /**
     * Appends the readable bytes to the target buffer.
     * @return the number of bytes written
     */
    public int writeInto(OctoBuffer target);

    /**
     * Copies the readable bytes into the array, starting at offset.
     * @return the number of bytes copied
     */
    public int readInto(byte[] array, int offset);
}

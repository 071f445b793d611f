package prirono.util;

/**
 * Buffered bytes read from the front, with look-ahead by index.
 */
public interface ReadableBuffer {
    /** Whether no more bytes can be read. */
    public boolean isEmpty();

    /** The number of bytes buffered. */
    public int available();

    /** The byte at the index, counted from the first unread byte; nothing is consumed. */
    public byte byteAt(int index);

    /** Skips up to n bytes and returns how many were skipped. */
    public long skip(long n);

    /**
     * Searches the pattern from the index, counted from the first unread byte.
     * @return the index of the first match, or -1
     */
    public int indexOf(byte[] pattern, int start);

    public byte[] readBytes(int length) throws EndOfBufferException;

    public byte readByte() throws EndOfBufferException;

    /** Reads length bytes as a string. */
    public String readString(int length) throws EndOfBufferException;
}

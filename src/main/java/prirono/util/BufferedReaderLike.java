package prirono.util;

/**
 * A reader over buffered bytes: reads, skips, seeks and views on the unread part.
 */
public interface BufferedReaderLike extends ByteReader, ReadableBuffer {
    /** Returns a view on at most maxLength of the unread bytes. */
    public DataBlock head(int maxLength);

    /** Returns a view on all unread bytes. */
    public DataReader view();

    /** Whether no bytes are buffered. */
    public boolean isEmpty3();

    /** Drops all buffered bytes and starts again at position 0. */
    public void clear();

    /**
     * Renumbers the stream so that the first unread byte has the given position.
     * @return the old position
     */
    public long setPosition(long position);

    public byte[] readBytes3(int length) throws EndOfBufferException;

    /** Reads all unread bytes, handing over the internal array where possible. */
    public byte[] drainAll();

    /** Reads length bytes as a string in the charset. */
    public String readString(int length, String charset) throws EndOfBufferException;
}

package prirono.util;

/**
 * Sequential read access to binary data.
 */

public interface DataReader extends BinaryData, BufferedReaderLike
{
    /** An empty reader. */
    public static final DataBlock empty = EMPTY;
    public long position();
    /** Whether all bytes have been read. */
    public boolean isDrained();
    public void skipByte();
    /** Reads all remaining bytes as UTF-8 text. */
    public String readText();
    /** A view on at most len of the unread bytes; nothing is consumed. */
    public DataReader readAhead(int len);
    /** Reads up to buffer.length bytes into the buffer and returns how many. */
    public int fill(byte[] buffer);
    /** Reads up to len bytes into a new buffer. */
    public OctoBuffer readChunk(int len);
    /** A second reader over the unread bytes; nothing is consumed. */
    public DataReader copy();
    /** A new buffer holding a copy of the unread bytes, with room for reserve more. */
    public OctoBuffer copy(int reserve);
    /** Drops the last len unread bytes. */
    public void truncate(long len);
    public short readShort2() throws EndOfBufferException;
    public long readLong2() throws EndOfBufferException;
    /**
     * Moves to an absolute position; false if the mark was lost on a backwards move.
     */
    public boolean seek(long position);

    /**
     * Moves relative to the current position.
     */
    public long seekRelative(long relPos);

    public byte[] readBytes(int len) throws EndOfBufferException;

    /**
     * Returns all bytes not yet read.
     */
    public byte[] readRest();

    public byte readByte() throws EndOfBufferException;

    public int readUnsignedByte() throws EndOfBufferException;

    public int read(byte[] b,int offs,int len);

    public int readFully(byte[] b);

    public short readShort() throws EndOfBufferException;

    public int readUnsignedShort() throws EndOfBufferException;

    public int readInt() throws EndOfBufferException;

    public long readLong() throws EndOfBufferException;

    /**
     * utfLenSize is the width of the length prefix read before the string bytes.
     */
    public String readString(int utfLenSize) throws EndOfBufferException;

    public String readUtf() throws EndOfBufferException;

    public WrappedInputStream asInputStream();

    /**
     * Returns the count of bytes still unread.
     */
    public int remaining2();

    /** A view of at most maxLength of the readable bytes; reading it does not advance this one. */
    public DataReader limit(int maxLength);

    /** The buffer with the given index of those this reader is made of. */
    public OctoBuffer bufferAt(int index);
}

package prirono.util;

/**
 * Sequential read access to binary data.
 */

public interface DataReader extends BinaryData, BufferedReaderLike
{
    public long position();
    /**
     * Moves to an absolute position and returns a long.
     */
    public long seek(long position);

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

    public int size() throws EndOfBufferException;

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

}

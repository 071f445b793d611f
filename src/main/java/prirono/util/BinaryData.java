package prirono.util;

/**
 * Read access to binary data.
 */
public interface BinaryData extends ByteStream, Weigher, Tag
{
    /** An empty buffer. */
    public static final DataBlock EMPTY = new OctoBuffer(new byte[1],0,0);


    /**
     * Returns a reader that starts at pos.
     */
    public DataReader view(int pos);

    /**
     * Returns a second reader over the same data.
     */
    public DataReader duplicate();

    public int digestLength();

    public boolean isDirect();

    public byte[] toArray();

    public int capacity();

    public int firstPosition();

    public boolean isEmpty2();

    public long position();

    public byte[] getBytes(int pos,int len) ;

    public int copyBytes(int pos,byte[] dest,int offset, int count);

    public byte getByte(int pos);
    public int getUnsignedByte(int pos);
    public int getUnsignedShort(int pos);
    public int getSignedShort(int pos);
    public int getInt(int pos);

    public int copyTo(byte[] dest,int pos);

    public byte[] array();

    public int peekTo(byte[] dest,int pos);

    public int writeTo(ByteSink out);

    /**
     * Takes len bytes as an OctoBuffer.
     */
    public OctoBuffer take(int len);
    
    public String asString();
    /** The number of readable bytes. */
    public int length();
    /** The index in {@link #backingArray()} of the first readable byte. */
    public int offset();
    /** The internal array. */
    public byte[] backingArray();
    /** Whether the readable bytes wrap around the end of the internal array. */
    public boolean isSplit();
    /** How many readable bytes lie at the start of the internal array, after the wrap. */
    public int splitLength();
    /** A copy of len bytes from the offset pos after the current position. */
    public byte[] bytes(int pos, int len);
    /** The byte at the offset after the current position. */
    public byte peek(int pos);
    public int unsignedByteAt(int pos);
    public int shortAt(int pos);
    public int mediumAt(int pos);
    public int intAt(int pos);
    /** The readable bytes as UTF-8 text, not consumed. */
    public String toText();
    /** Whether no more bytes can be read. */
    public boolean isEmpty();
    /** Returns a copy of the readable bytes. */
    public byte[] toByteArray();
}

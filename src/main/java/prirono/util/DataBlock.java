package prirono.util;

/** Readable data block that can be sliced and written to. */
public interface DataBlock extends DataReader, RangeComparator
{
    /** Returns a DataBlock for the given range. */
    public DataBlock slice(int pos, int len);

    /**
     * Writes len bytes of array at location.
     */
    public void write(long location, int len, byte[] array);

    /** The same as slice(pos, len) up to the end of the readable bytes. */
    public DataBlock slice(int pos);

    /**
     * Takes the first len bytes off as a buffer of their own; null if fewer are readable.
     */
    public OctoBuffer readHeader(int len);

    /** The number of bytes the block can hold. */
    public int limit();
}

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

}

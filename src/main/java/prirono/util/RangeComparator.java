package prirono.util;

/** 
 * A {@link RangeHandler} which can also compare the entries at two indexes.
 */
public interface RangeComparator extends RangeHandler {
    /**
     * Compares the entries stored at those two indexes.
     * @return 0 if equal and !=0 otherwise
     */
    public int compareRanges(int a, int b);
}

package prirono;

/**
 * Orders blocks primarily by their sort key and secondarily by their sequence number.
 */
public class SortKeyComparator implements prirono.collections.util.ObjectComparator {

    SortKeyComparator() {
    }

    public int compare(final Object o1, final Object o2) {
        final BlockBase b1 = (BlockBase) o1;
        final BlockBase b2 = (BlockBase) o2;

        int res = prirono.collections.util.Ints.compareInts(b1.sortKey, b2.sortKey);
        if (res != 0) {
            return res;
        }

        // Plain subtraction; this assumes sequence numbers are close enough that the difference
        // fits in an int.
        return b1.sequence - b2.sequence;
    }
}

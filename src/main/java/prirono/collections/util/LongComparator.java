/*
 * Orders Long objects by value and puts null first; two identical references, including two nulls,
 * compare as equal.
 */
package prirono.collections.util;

/**
 *  Long Comparator */
public class LongComparator implements ObjectComparator
{
    LongComparator() {}

    public int compare(Object obj_a, Object obj_b)
    {
        if (obj_a == obj_b) return 0;
        if (obj_a == null) return -1;
        if (obj_b == null) return 1;
        return Comparators.compareLongs(((Long) obj_a).longValue(), ((Long) obj_b).longValue());
    }
}

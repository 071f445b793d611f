/*
 * Orders Integer objects by value; a null or non-Integer argument makes the cast or unboxing
 * throw.
 */
package prirono.collections.util;

/**
 *  Integer Comparator */
public class IntComparator implements ObjectComparator
{
    IntComparator() {}

    public int compare(Object t1, Object t2)
    {
        return Comparators.compareInts(((Integer) t1).intValue(), ((Integer) t2).intValue());
    }
}

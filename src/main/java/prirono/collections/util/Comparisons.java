package prirono.collections.util;

/**
 * Comparison of primitive values, for callers that sort primitive arrays.
 */
public final class Comparisons
{
    /** @return -1, 0 or 1 as a is smaller than, equal to or larger than b. */
    public static int compareLongs(long a, long b)
    {
        return Comparators.compareLongs(a, b);
    }
}

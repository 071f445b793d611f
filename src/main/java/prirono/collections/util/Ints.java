package prirono.collections.util;

/**
 * Helpers for int values.
 */
public final class Ints
{
    /** @return -1, 0 or 1 as a is smaller than, equal to or larger than b. */
    public static int compareInts(int a, int b)
    {
        return Comparators.compareInts(a, b);
    }
}

package prirono.collections.util;

/**
 * A total order on objects.
 */
public interface Ordering
{
    /**
     * @return a negative number, zero or a positive number as a is smaller than, equal to or
     *         larger than b.
     */
    int compare(Object a, Object b);
}

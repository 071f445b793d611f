package prirono.collections.util;

/**
 * Comparator used by the heaps and sorted collections.
 */
public interface Comparator extends Ordering
{
}

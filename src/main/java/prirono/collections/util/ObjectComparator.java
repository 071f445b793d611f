package prirono.collections.util;

/**
 * Comparator of plain objects (numbers, strings, collections); the shared instances are in
 * {@link Comparators}.
 */
public interface ObjectComparator extends Comparator
{
}

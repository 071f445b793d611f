package prirono.collections.util;

/**
 * A set whose elements are iterated in a defined order.
 */
public interface OrderedSet extends Collection
{
}

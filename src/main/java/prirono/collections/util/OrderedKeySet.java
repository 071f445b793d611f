package prirono.collections.util;

/**
 * Set of keys iterated in the order they were added.
 */
public final class OrderedKeySet extends InsertionOrderSet
{
    public OrderedKeySet(int initCapacity)
    {
        super(initCapacity);
    }
}

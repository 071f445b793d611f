package prirono.collections.util;

/**
 * Insertion-ordered set of keys.
 */
public final class KeyedSet extends InsertionOrderSet
{
    public KeyedSet(int initCapacity)
    {
        super(initCapacity);
    }

    /**
     * Adds the key unless it is already present.
     * @return true if the key was added.
     */
    public boolean addIfAbsent(Object key)
    {
        if (containsKey(key)) return false;
        return add(key);
    }
}

package prirono.collections.util;

/**
 * Unchangeable map holding exactly one entry.
 */
public final class SingleEntryMap implements MapCollection
{
    private final Object key;
    private final Object value;

    public SingleEntryMap(Object key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public boolean isEmpty()
    {
        return false;
    }

    public int size()
    {
        return 1;
    }

    public Object getFirstKey()
    {
        return key;
    }

    public boolean containsKey(Object k)
    {
        return k == key || (k != null && k.equals(key));
    }

    public Object get(Object k)
    {
        return containsKey(k) ? value : null;
    }

    public Object[] keys()
    {
        return new Object[] { key };
    }

    public int keys(Object[] array)
    {
        array[0] = key;
        return 1;
    }

    public IIterator iterator()
    {
        return mapIterator();
    }

    public IMapIterator mapIterator()
    {
        return new KeyArrayMapIterator(new Object[] { key }, this);
    }

    public IMapIterator mapIterator_2()
    {
        return mapIterator();
    }

    public IMapIterator entryIterator()
    {
        return mapIterator();
    }

    public IIterator keyIterator()
    {
        return mapIterator();
    }

    @Override
    public String toString()
    {
        return "{" + key + "=" + value + "}";
    }
}

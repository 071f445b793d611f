package prirono.collections.util;

import java.util.NoSuchElementException;

/**
 * Walks the keys of an array in array order and gives, for each, its value in a map. Used to walk
 * a map in a chosen key order (e.g. sorted keys).
 */
public final class KeyArrayMapIterator implements IMapIterator
{
    private final Object[] keys;
    private final MapCollection map;
    /** Index of the key returned last; -1 before the first next. */
    private int index = -1;

    public KeyArrayMapIterator(Object[] keys, MapCollection map)
    {
        this.keys = keys;
        this.map = map;
    }

    public boolean hasNext()
    {
        return index + 1 < keys.length;
    }

    public Object next()
    {
        if (index + 1 >= keys.length) throw new NoSuchElementException();
        return keys[++index];
    }

    public int size()
    {
        return keys.length;
    }

    public Object nextKey()
    {
        return next();
    }

    public Object nextValue()
    {
        return map.get(next());
    }

    public Object key()
    {
        return index < 0 ? null : keys[index];
    }

    public Object currentKey()
    {
        return key();
    }

    public Object value()
    {
        return index < 0 ? null : map.get(keys[index]);
    }

    public Object getValue()
    {
        return value();
    }

    public Object currentValue()
    {
        return value();
    }

    public Object peekValue()
    {
        return value();
    }
}

package prirono.collections.util;

/**
 * A collection of keys, each with a value. The key iterators come under the several names the
 * callers use; they all walk the keys in the map's iteration order.
 */
public interface MapCollection extends Collection
{
    /**
     * Shared empty map.
     */
    MapCollection EMPTY = new ParallelArrayMap(0);

    /** @return the value of the key, or null if the key is absent. */
    Object get(Object key);

    IMapIterator mapIterator();

    IMapIterator mapIterator_2();

    IMapIterator entryIterator();

    IIterator keyIterator();
}

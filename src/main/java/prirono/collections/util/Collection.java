package prirono.collections.util;

/**
 * A collection of keys (elements): size, membership, copying out and iteration.
 */
public interface Collection
{
    /**
     * Shared empty collection.
     */
    Collection EMPTY = new CircularArrayList(0);

    boolean isEmpty();

    int size();

    /** @return the first key in iteration order. */
    Object getFirstKey();

    boolean containsKey(Object key);

    /** @return a new array holding the keys in iteration order. */
    Object[] keys();

    /**
     * Copies the keys into the array, from index 0 on; the array must have room for all of them.
     * @return the number of keys.
     */
    int keys(Object[] array);

    IIterator iterator();
}

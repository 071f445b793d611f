/*
 * Stores the set's elements as keys of a RedBlackMap that is ordered by the given comparator, with
 * one shared placeholder object as every value. Membership, removal, size, key export and
 * iteration all delegate to that map, so element order follows the comparator.
 */
package prirono.collections.util;

/**
 * A set backed by a RedBlackMap ordered by the given comparator.
 */
public final class ComparatorSet implements OrderedSet
{
    private final RedBlackMap map;

    public ComparatorSet(ObjectComparator comparator)
    {
        map = new RedBlackMap(comparator);
    }

    private static final Object PRESENT = new Object();

    public boolean add(Object o)
    {
        // put returns null only for a key that was absent, so true means the element was newly
        // added.
        return map.put(o, PRESENT) == null;
    }

    public boolean remove(Object o)
    {
        return map.remove(o) != null;
    }

    public boolean addAll(Collection c)
    {
        boolean modified = false;
        IIterator e = c.iterator();
        while (e.hasNext()) modified |= add(e.next());
        return modified;
    }

    public void clear()
    {
        map.clear();
    }

    public boolean containsKey(Object o)
    {
        return map.containsKey(o);
    }

    public Object first() { return getFirstKey(); }

    public Object getFirstKey()
    {
        return map.getFirstKey();
    }

    /**
     * Removes and returns the first key from the map.
     */
    public Object removeFirst()
    {
        Object key = map.getFirstKey();
        // When getFirstKey gives null, nothing is removed and null is returned.
        if (key != null) map.remove(key);
        return key;
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public Object[] keys()
    {
        return map.keys();
    }
    public int keys(Object[] objArr)
    {
        return map.copyKeysInto(objArr, 0);
    }

    public int size()
    {
        return map.size();
    }

    public Cursor rawIterator() {
        return map.iterator();
    }

    @Override
    public boolean equals(Object o)
    {
        // Two sets are equal exactly when their backing maps are equal.
        if (o == null || !(o instanceof ComparatorSet)) return false;
        return map.equals(((ComparatorSet)o).map);
    }

    public IIterator iterator() {
        return rawIterator();
    }

}

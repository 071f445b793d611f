/*
 * Keeps a set as the keys of a HashMap, with one shared placeholder object as every value. Lookup,
 * removal, size, key export, hashing, equality and iteration all delegate to that map. The first
 * key and the iteration order are whatever the map's getFirstKey and iterator provide.
 */
package prirono.collections.util;

/**
 * A set backed by a HashMap.
 */
public class InsertionOrderSet implements OrderedSet
{
    private final HashMap map;

    public InsertionOrderSet(int initCapacity)
    {
        map = new HashMap(initCapacity);
    }

    public InsertionOrderSet()
    {
        map = new HashMap();
    }

    public Object getFirstKey(){
        return map.getFirstKey();
    }

    public Object removeFirst() {
        // Removes whatever key getFirstKey returns and also returns that key.
        Object k = map.getFirstKey();
        map.remove(k);
        return k;
    }

    private static final Object PRESENT = new Object();

    public boolean add(Object o)
    {
        // A null result from put means the key was new, so true signals the element was added.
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

    public boolean addAll(Object[] objArr)
    {
        boolean anyModified = false;
        // Goes through add for every array element and reports whether any of them was newly
        // added.
        for (int i=0; i<objArr.length; i++) anyModified |= add(objArr[i]);
        return anyModified;
    }

    public boolean containsKey(Object o)
    {
        return map.containsKey(o);
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public Cursor rawIterator()
    {
        return map.iterator();
    }

    public int size()
    {
        return map.size();
    }

    @Override
    public int hashCode() {
        // hashCode and equals both come from the backing map, so they stay consistent with each
        // other.
        return map.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so null returns false.
        if (!(o instanceof InsertionOrderSet)) return false;

        return map.equals(((InsertionOrderSet) o).map);
    }

    public Object[] keys()
    {
        return map.keys();
    }
    public int keys(Object[] objArr)
    {
        return map.keys(objArr, 0);
    }

    public IIterator iterator() {
        return rawIterator();
    }

    public IIterator keyIterator() { return rawIterator(); }
}

/*
 * Maps each key to an InsertionOrderSet of distinct values held in a HashMap. put creates a key's
 * set on first use, and remove drops the key once its set becomes empty, so a stored key never has
 * an empty set. size and keys count keys, not associations.
 */
package prirono.collections.util;

import prirono.Assert;

/**
 * Maps each key to a set of distinct values.
 * <tt>remove(key, value)</tt> removes a single association and drops the key
 * once it has no values left.
 */
public final class MultiMap implements Collection, KeyedCollection
{
    private final HashMap map = new HashMap();

    public MultiMap() {}

    public MMapIterator entryIterator()
    {
        return map.iterator();
    }

    public MMapIterator mapIterator()
    {
        return map.mapIterator();
    }

    public boolean put(Object key, Object value)
    {
        InsertionOrderSet mvs = (InsertionOrderSet) map.get(key);
        if (mvs == null) {
            mvs = new InsertionOrderSet();
            map.put(key, mvs);
        }
        // Returns false when this value is already associated with the key.
        return mvs.add(value);
    }

    public Collection valuesOf(Object key)
    {
        InsertionOrderSet mvs = (InsertionOrderSet) map.get(key);
        if (mvs != null) {
            // Checks the invariant that a stored key never holds an empty set.
            if(mvs.isEmpty()) Assert.check(false,"prirono.j.util.HashMultiMap.java(HashMultiMap.java:73)");
        }
        // Returns null for an absent key.
        return mvs;
    }

    public boolean containsKey(Object key)
    {
        // Works because a stored set is never null.
        return (map.get(key) != null);
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public int size()
    {
        return map.size();
    }
    public boolean remove(Object key, Object value)
    {
        InsertionOrderSet set = (InsertionOrderSet) map.get(key);
        if (set == null) return false;
        if (!set.remove(value)) return false;
        // Drops the key together with its last value, which keeps valuesOf's non-empty invariant.
        if (set.isEmpty()) map.remove(key);
        return true;
    }
    public Object[] keys()
    {
        return map.keys();
    }
    public int keys(Object[] objArr)
    {
        return map.keys(objArr, 0);
    }

    public Object getFirstKey()
    {
        return map.getFirstKey();
    }

    public Object get(Object key)
    {
        return valuesOf(key);
    }

    public IIterator iterator() {
        return entryIterator();
    }
}

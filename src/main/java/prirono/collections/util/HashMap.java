package prirono.collections.util;

import java.util.NoSuchElementException;

/**
 * Hash table mapping keys to values by separate chaining, which keeps its entries in insertion
 * order: iteration, keys() and getFirstKey() go from the oldest entry to the newest. Null keys and
 * null values are allowed; get returns null for an absent key.
 * <p>
 * The table doubles when the number of entries passes three quarters of its length. Its iterators
 * may remove the entry they stand on, and entries removed through the map while an iterator walks
 * it are skipped.
 * <p>
 * This class is not thread aware.
 */
public final class HashMap implements MutableMapCollection, SharedMap
{
    /**
     * Entry of a bucket chain and of the insertion-ordered list.
     */
    static final class Entry
    {
        final Object key;
        final int hash;
        Object value;
        /** Next entry of the same bucket. */
        Entry chain;
        /** Neighbours in insertion order. */
        Entry before, after;
        /** Set once the entry has left the map, so iterators standing on it skip it. */
        boolean removed;

        Entry(Object key, int hash, Object value)
        {
            this.key = key;
            this.hash = hash;
            this.value = value;
        }
    }

    private Entry[] table;
    private int size;
    /** Oldest and newest entries. */
    private Entry head, tail;

    public HashMap()
    {
        this(16);
    }

    public HashMap(int initialCapacity)
    {
        int capacity = 4;
        // The table length is a power of two that holds initialCapacity entries below the load
        // limit.
        while (capacity * 3 / 4 < initialCapacity) capacity <<= 1;
        table = new Entry[capacity];
    }

    /**
     * Copy of the given map, in its iteration order.
     */
    public HashMap(MapCollection source)
    {
        this(source == null ? 0 : source.size());
        if (source != null) putAll(source);
    }

    private static int hashOf(Object key)
    {
        if (key == null) return 0;
        int h = key.hashCode();
        // Spreads the high bits down, since the index keeps only the low bits.
        return h ^ (h >>> 16);
    }

    private static boolean sameKey(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }

    private Entry findEntry(Object key)
    {
        int hash = hashOf(key);
        for (Entry e = table[hash & (table.length - 1)]; e != null; e = e.chain)
        {
            if (e.hash == hash && sameKey(key, e.key)) return e;
        }
        return null;
    }

    private void resize()
    {
        Entry[] newTable = new Entry[table.length * 2];
        // Rebuilding from the ordered list keeps each chain in insertion order.
        for (Entry e = head; e != null; e = e.after)
        {
            int index = e.hash & (newTable.length - 1);
            e.chain = newTable[index];
            newTable[index] = e;
        }
        table = newTable;
    }

    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public Object get(Object key)
    {
        Entry e = findEntry(key);
        return e == null ? null : e.value;
    }

    public boolean containsKey(Object key)
    {
        return findEntry(key) != null;
    }

    /**
     * A new key goes to the end of the iteration order; an existing key keeps its place.
     * @return the previous value of the key, or null if it was absent.
     */
    public Object put(Object key, Object value)
    {
        Entry e = findEntry(key);
        if (e != null)
        {
            Object old = e.value;
            e.value = value;
            return old;
        }
        if (size + 1 > table.length * 3 / 4) resize();
        int hash = hashOf(key);
        int index = hash & (table.length - 1);
        e = new Entry(key, hash, value);
        e.chain = table[index];
        table[index] = e;
        if (tail == null)
        {
            head = e;
        }
        else
        {
            tail.after = e;
            e.before = tail;
        }
        tail = e;
        size++;
        return null;
    }

    /**
     * Puts the value only if the key is absent; a present key keeps its value.
     * @return the value already held for the key, or null if the value was put.
     */
    public Object putWeak(Object key, Object value)
    {
        Entry e = findEntry(key);
        if (e != null) return e.value;
        put(key, value);
        return null;
    }

    /**
     * Puts every entry of the source map, in its iteration order.
     */
    public void putAll(MapCollection source)
    {
        if (source == this) return;
        IIterator it = source.iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            put(key, source.get(key));
        }
    }

    private void unlink(Entry e)
    {
        int index = e.hash & (table.length - 1);
        Entry prev = null;
        for (Entry c = table[index]; c != null; prev = c, c = c.chain)
        {
            if (c == e)
            {
                if (prev == null) table[index] = c.chain;
                else prev.chain = c.chain;
                break;
            }
        }
        if (e.before == null) head = e.after;
        else e.before.after = e.after;
        if (e.after == null) tail = e.before;
        else e.after.before = e.before;
        // The after link is kept, so an iterator standing on e can still move on.
        e.before = null;
        e.chain = null;
        e.removed = true;
        size--;
    }

    /**
     * @return the value the key had, or null if it was absent.
     */
    public Object remove(Object key)
    {
        Entry e = findEntry(key);
        if (e == null) return null;
        unlink(e);
        return e.value;
    }

    public void clear()
    {
        for (Entry e = head; e != null; e = e.after) e.removed = true;
        for (int i = 0; i < table.length; i++) table[i] = null;
        head = tail = null;
        size = 0;
    }

    /**
     * @return the oldest key, or null if the map is empty.
     */
    public Object getFirstKey()
    {
        return head == null ? null : head.key;
    }

    /**
     * Copies the keys in iteration order into the array from offset on; the array must have room
     * for size keys.
     * @return the number of keys.
     */
    public int keys(Object[] array, int offset)
    {
        int i = offset;
        for (Entry e = head; e != null; e = e.after) array[i++] = e.key;
        return size;
    }

    public int keys(Object[] array)
    {
        return keys(array, 0);
    }

    public Object[] keys()
    {
        Object[] array = new Object[size];
        keys(array, 0);
        return array;
    }

    /**
     * Copies the values in iteration order into the array from index 0 on; the array must have
     * room for size values.
     * @return the number of values.
     */
    public int values(Object[] array)
    {
        int i = 0;
        for (Entry e = head; e != null; e = e.after) array[i++] = e.value;
        return size;
    }

    /** @return a new array holding the values in iteration order. */
    public Object[] values()
    {
        Object[] array = new Object[size];
        values(array);
        return array;
    }

    /**
     * @return the value of the oldest key, or null if the map is empty.
     */
    public Object getFirstValue()
    {
        return head == null ? null : head.value;
    }

    /**
     * Checks that every entry carries its key's hash and sits in the bucket of that hash, and that
     * the ordered list holds size entries.
     */
    public boolean checkHashcodes()
    {
        int count = 0;
        for (Entry e = head; e != null; e = e.after)
        {
            if (e.hash != hashOf(e.key)) return false;
            Entry c = table[e.hash & (table.length - 1)];
            while (c != null && c != e) c = c.chain;
            if (c == null) return false;
            count++;
        }
        return count == size;
    }

    /** @return an iterator over the keys, in insertion order. */
    public MMapIterator iterator()
    {
        return new EntryIterator(this);
    }

    public MMapIterator mapIterator()
    {
        return new EntryIterator(this);
    }

    public IMapIterator mapIterator_2()
    {
        return new EntryIterator(this);
    }

    public IMapIterator entryIterator()
    {
        return new EntryIterator(this);
    }

    public IIterator keyIterator()
    {
        return new EntryIterator(this);
    }

    @Override
    public int hashCode()
    {
        int h = 0;
        for (Entry e = head; e != null; e = e.after)
        {
            h += (e.key == null ? 0 : e.key.hashCode()) ^ (e.value == null ? 0 : e.value.hashCode());
        }
        return h;
    }

    /**
     * Equal to another HashMap holding the same keys with equal values, in any order.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof HashMap)) return false;
        HashMap other = (HashMap) o;
        if (other.size != size) return false;
        for (Entry e = head; e != null; e = e.after)
        {
            Entry f = other.findEntry(e.key);
            if (f == null || !sameKey(e.value, f.value)) return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer(size * 16 + 2);
        buf.append('{');
        for (Entry e = head; e != null; e = e.after)
        {
            if (e != head) buf.append(',');
            buf.append(e.key).append('=').append(e.value);
        }
        buf.append('}');
        return buf.toString();
    }

    /**
     * Walks the entries in insertion order. After removeCurrent it stands before the entry that
     * followed the removed one, so next returns that entry.
     */
    static final class EntryIterator implements MMapIterator
    {
        private final HashMap map;
        /** Entry returned by the last next, or null before the first next and after a removal. */
        private Entry current;
        /** Entry that the next call to next starts from. */
        private Entry upcoming;
        /** The entry removed last, reported by current and peekValue until next is called. */
        private Entry pending;

        EntryIterator(HashMap map)
        {
            this.map = map;
            this.upcoming = map.head;
        }

        /**
         * Moves upcoming past entries that left the map after the iterator passed them.
         */
        private Entry skipRemoved()
        {
            Entry e = upcoming;
            while (e != null && e.removed) e = e.after;
            upcoming = e;
            return e;
        }

        public int size()
        {
            return map.size;
        }

        public boolean hasNext()
        {
            // Looked up late, so that entries put after the current one was returned are seen.
            if (current != null && upcoming == null) upcoming = current.after;
            return skipRemoved() != null;
        }

        private Entry step()
        {
            if (!hasNext()) throw new NoSuchElementException();
            current = upcoming;
            pending = null;
            upcoming = null;
            return current;
        }

        public Object next()
        {
            return step().key;
        }

        public Object nextValue()
        {
            return step().value;
        }

        public Object current()
        {
            if (current == null) return pending == null ? null : pending.key;
            return current.key;
        }

        public Object peekValue()
        {
            if (current == null) return pending == null ? null : pending.value;
            return current.value;
        }

        public Object removeCurrent()
        {
            if (current == null) return pending == null ? null : pending.value;
            Entry e = current;
            upcoming = e.after;
            if (!e.removed) map.unlink(e);
            pending = e;
            current = null;
            return e.value;
        }

        public void remove()
        {
            removeCurrent();
        }

        public boolean advance()
        {
            if (!hasNext()) return false;
            step();
            return true;
        }

        public Object nextKey()
        {
            return next();
        }

        public Object key()
        {
            return current();
        }

        public Object currentKey()
        {
            return current();
        }

        public Object value()
        {
            return peekValue();
        }

        public Object getValue()
        {
            return peekValue();
        }

        public Object currentValue()
        {
            return peekValue();
        }
    }
}

/*
 * Maps object keys to primitive longs in a chained hash table. A null key is stored under a
 * private sentinel object, and a missing key is answered with the missingValue given at
 * construction. put, get and remove each hash the masked key, choose a bucket with indexFor and
 * walk that bucket's chain. put prepends new nodes and rehashes once size reaches capacity ×
 * loadFactor. A running XOR of key hashes in hashState serves as the hash code and lets equals
 * reject most differing maps before comparing entries.
 */
package prirono.collections.util;

import prirono.util.CharArrayBuilder;

/**
 * Hash table mapping objects to primitive long values, based on separate chaining.
 * Looking up an absent key returns the missing value given at construction.
 * Null keys are allowed.
 *
 * The table is rehashed into a larger one when the number of entries reaches
 * capacity * loadFactor. The hash code of the map is updated incrementally as keys
 * are added and removed, which makes equals cheap to reject unequal maps.
 */
public class ObjectLongMap {

    /**
     * Stands in for a null key, so every stored key has a hashCode and equals to call.
     */
    private static final Object NULL_KEY = new Object();


    /**
     * get, put and remove return this value for a missing key, so a stored value equal to it looks
     * the same to callers as absence.
     */
    private final long missingValue;
    private final float loadFactor;
    /**
     * Kept equal to table.length.
     */
    private int capacity;

    volatile MapNode[] table;

    volatile int size = 0;
    /**
     * Starts from a fixed seed. Each added key's hash is XORed in and each removed key's hash is
     * XORed out again, so the value depends only on which keys are present, not on insertion
     * order.
     */
    volatile int hashState = 1052688;

    public ObjectLongMap(long missingValue, int initialCapacity, float loadFactor) {
        // At least one bucket, so indexFor never divides by zero.
        capacity = Math.max(initialCapacity, 1);
        this.loadFactor = loadFactor;
        this.missingValue = missingValue;
        table = new MapNode[capacity];
    }

    public ObjectLongMap(long missingValue) {
        // With 17 buckets and a 0.75 load factor, the 13th entry triggers a rehash, since 13 >=
        // 12.75.
        this(missingValue, 17, 0.75F);
    }

    public boolean isMissingValue(long value) {
        return value == missingValue;
    }

    public int size() {
        return size;
    }

    private Object maskNull(Object key) {
        return key == null ? NULL_KEY : key;
    }

    private Object unmaskNull(Object key) {
        return key == NULL_KEY ? null : key;
    }

    private int indexFor(int hash) {
        // Java's % keeps the sign of the hash: a hash of -5 with 17 buckets gives -5, and adding
        // 17 gives bucket 12.
        int index = hash % table.length;
        if (index < 0) return (index + table.length); /* Java does remainders here */
        else return index;
    }

    public void rehash()
    {
      // Grows to 2c - 1 buckets: 17 becomes 33, then 65; a capacity of 1 becomes 2.
      capacity = Math.max(2, 2 * capacity - 1);
      MapNode[] oldTable = this.table;
      // The new table is installed before the loop, so indexFor uses the new length.
      table = new MapNode[capacity];
      for (int bucketNumber = 0; bucketNumber < oldTable.length; bucketNumber++) {
          MapNode node = oldTable[bucketNumber];
          while (node != null) {
              // next is saved before the node is pushed onto its new chain. Nodes are prepended,
              // so a chain's order can come out reversed.
              MapNode next = node.next;
              int destIndex = indexFor(node.hash);
              node.next = this.table[destIndex];
              this.table[destIndex] = node;
              node = next;
          }
      }
    }

    public long get(Object key) {
        Object k = maskNull(key);
        int hash = k.hashCode();

        int index = indexFor(hash);
        MapNode entry = table[index];

        while (entry != null) {
            // The stored hash is checked first, so equals runs only for keys whose hash matches.
            if (hash == entry.hash && (k == entry || k.equals(entry.key))) return entry.value;
            entry = entry.next;
        }

        return missingValue;
    }

    public long put(Object key, long value) {
        Object k = maskNull(key);
        int hash = k.hashCode();
        int hashCode = hash;

        int index;
        index = indexFor(hash);
        MapNode entry = table[index];

        while (entry != null) {
            // Uses the same match rule as get. For an existing key the value is replaced and the
            // old value returned, while size and hashState stay as they are.
            if (hash == entry.hash && (k == entry || k.equals(entry.key))) {
                long oldValue = entry.value;
                entry.value = value;
                return oldValue;
            }
            entry = entry.next;
        }

        // A new node is prepended to the head of its bucket's chain.
        table[index] = new MapNode(k, hash, value, table[index]);
        hashState = hashState ^ hashCode;
        ++size;
        // Checked after the increment, so the put that reaches the threshold is the one that
        // rehashes.
        if (size >= capacity * loadFactor) {
            rehash();
        }
        return missingValue;
    }

    public long remove(Object o) {
        Object k = maskNull(o);
        int hash = k.hashCode();
        int index = indexFor(hash);
        MapNode prev = table[index];
        MapNode e = prev;

        while (e != null) {
            if ((hash == e.hash) && ((k == e) || k.equals(e.key))) {
                // prev == e only when the match is the first node in the bucket.
                if (prev == e) table[index] = e.next;
                else prev.next = e.next;
                // XORs the key's hash back out so hashState again reflects only the keys still
                // present.
                hashState = hashState ^ e.hash;
                --size;
                return e.value;
            }
            prev = e;
            e = e.next;
        }
        return missingValue;
    }

    /**
     * Writes keys in bucket order, turning the sentinel back into null. The array needs size free
     * slots from pos, and the return value is the count, not the end position.
     */
    public int copyKeysInto(Object[] objArr, int pos) {
      int arrLen = table.length;
      int i;
      int toPos = pos;
      for (i = 0; i < arrLen; i++)
              for (MapNode e = table[i]; e != null; e = e.next)
                  objArr[toPos++] = unmaskNull(e.key);
      return size;
    }

    public Object[] keys() {
        Object[] input = new Object[size];
        this.copyKeysInto(input, 0);
        return input;
    }

    @Override
    public String toString() {
        CharArrayBuilder buf = new CharArrayBuilder(2 * 4 * size + 8);
        int arrayLength = table.length;

        // An empty map returns "{}" without touching the buffer.
        if (size == 0) {
            return "{}";
        }

        buf.appendChar2('{');

        for (int i = 0; i < arrayLength; i++) {
            for (MapNode e = table[i]; e != null; e = e.next) {
                if (e.key == NULL_KEY) buf.appendText("null");
                else buf.appendText(e.key.toString());

                buf.appendChar2('=');
                buf.appendLong(e.value);
                // Every entry ends with a comma; the final comma is overwritten with the closing
                // brace below.
                buf.appendChar2(',');
            }
        }

        buf.setCharAt(buf.getLength()-1, '}');
        return buf.toString();
    }

    @Override
    public int hashCode() {
        return hashState;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ObjectLongMap)) return false;
        if (this == obj) return true;
        MapNode e1;
        ObjectLongMap t = (ObjectLongMap)obj;
        // Differing hash states or sizes prove the maps differ; matching ones still need the
        // entry-by-entry check below.
        if (hashState != t.hashState || size != t.size) return false;
        for (int i = 0; i < table.length; i++) {
            e1 = table[i];
            while (e1 != null) {
                int e1Hash = e1.hash;
                // Looks up each entry of this map in t's bucket for the same hash, matching by
                // identity or equals. Sizes are already equal, so finding every key with an equal
                // value means both maps hold the same entries.
                int destIndex = t.indexFor(e1Hash);
                MapNode t1 = t.table[destIndex];
                while (t1 != null && (e1Hash != t1.hash || (e1.key != t1.key && ! e1.key.equals(t1.key)))) t1 = t1.next;
                if (t1 == null || e1.value != t1.value) return false;
                e1 = e1.next;
            }
        }
      return true;
    }
}

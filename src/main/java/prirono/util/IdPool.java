package prirono.util;

public final class IdPool
{
    private final LongList keyStore;
    private final LongList valueStore;

    public IdPool(int capacity) {
        keyStore = new LongList(capacity);
        valueStore = new LongList(capacity);
    }
    
    public IdPool() {
        this(8);
    }

    /**
     * Does not check for an existing key. A duplicate is appended, and later lookups find only the
     * first entry.
     */
    public void put(long key,long value) {
        keyStore.add(key);
        valueStore.add(value);
    }

    /**
     * Looks up the key; if not found stores startValue+step and returns startValue,
     * otherwise returns the stored value and advances it by step.
     *
     * @param key
     * @param step
     * @param startValue
     * @return the id
     */
    public long allocate(long key,long step,long startValue) {
        int pos = keyStore.indexOf(key);
        if (pos < 0) {
            // The first allocation for a key returns startValue and stores startValue+step. For
            // example, with start 100 and step 2 it returns 100, then 102, 104, and so on.
            put(key,startValue+step);
            return startValue;
        } else {
            long result = valueStore.get(pos);
            valueStore.set(result+step,pos);
            return result;
        }
    }
}

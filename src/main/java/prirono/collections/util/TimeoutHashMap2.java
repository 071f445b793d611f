package prirono.collections.util;

import prirono.Assert;
import prirono.Clock;
import prirono.util.HeapLocator;
import prirono.util.LocatorHeap;
import prirono.util.Pair;

/**
 * A map whose entries expire at a given time.
 * <p>
 * Each <code>(key, value)</code> pair is put with an explicit expiry time. Expired entries are
 * evicted by the next access that calls <code>evictExpired</code>.
 * <p>
 * Internally, a <code>HashMap</code> sits side by side with a priority queue ordered by expiry time. */
public final class TimeoutHashMap2 implements MapCollection
{
    /** The associated clock provides the current time. */
    private final Clock clock;
    /**
     * Contains a pair of key & value for every entry. Ordered by the expiry time. */
    private final LocatorHeap expiryQueue = new LocatorHeap(Comparators.LONG_ORDER);
    /** Keeps track of the associations. */
    private final HashMap entries = new HashMap();

    /**
     * Creates a new TimeoutHashMap2.
     */
    public TimeoutHashMap2(Clock a_clock) {
        clock = a_clock;
    }

    /**
     * Puts an entry that expires at the given time, replacing any entry for the same key. */
    public final void put(Object key, Object value, long til) {
        // Removing first keeps exactly one heap node per key, so the queue and the map stay the
        // same size.
        remove(key);
        // The heap key is the expiry time and the payload holds the key, so eviction can find the
        // map entry.
        HeapLocator loc = expiryQueue.insert(new Long(til), new Pair(key, value));
        entries.put(key, loc);
    }

    /** Removes the entry for the given key and returns its value, or null if there was none. */
    public final Object remove(Object key) {
        evictExpired();
        HeapLocator pair = (HeapLocator)entries.remove(key);
        if (pair == null) return null;
        Pair p = (Pair) pair.getValue();
        expiryQueue.removeLocator(pair);
        return p.second;
    }

    /**
     * Gets the value for the given key. */
    public final Object get(Object key) {
        evictExpired();
        Object entry = entries.get(key);
        return entry == null ? null : entryValue(entry);
    }

    /**
     * Removes all expired items. */
    public final void evictExpired() {
        // Both structures must hold the same entries; a size mismatch means they have gone out of
        // step.
        if (expiryQueue.size() != entries.size()) {
            Assert.check(false,"prirono.j.util.HashMapWithTimeOut.java(HashMapWithTimeOut.java:53)");
        }

        long now = clock.now();

        while  (! expiryQueue.isEmpty()) {
            HeapLocator expNode = expiryQueue.getMinLocator();
            long timeI = ((Long) expNode.getKey()).longValue();
            // An entry expires once its time is at or before now; the heap is ordered by time, so
            // the loop stops at the first later one.
            if (timeI > now) break;
            Object objI = ((Pair) expNode.getValue()).first;
            expiryQueue.removeLocator(expNode);
            entries.remove(objI);
        }
    }

    /** Returns the value held by a heap locator entry. */
    private static Object entryValue(Object entry) {
        HeapLocator locator = (HeapLocator) entry;
        Pair p = (Pair) locator.getValue();

        return p.second;
    }

    /**
     * Counts expired entries that have not been evicted yet, since no eviction runs here.
     */
    public final int size() {
        return entries.size();
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    public final Object getFirstKey() {
        evictExpired();
        return entries.getFirstKey();
    }

    public final boolean containsKey(Object key) {
        evictExpired();
        return entries.containsKey(key);
    }

    public final Object[] keys() {
        evictExpired();
        return entries.keys();
    }

    public final int keys(Object[] objArl) {
        evictExpired();
        return entries.keys(objArl);
    }

    public final IMapIterator orderedIterator() {
        evictExpired();
        return new TimeoutMapIterator(this);
    }

    public final IMapIterator mapIterator() {
        return orderedIterator();
    }

    public IIterator iterator() {
        return orderedIterator();
    }

    public IMapIterator entryIterator() { return orderedIterator(); }

    public IMapIterator mapIterator_2() { return orderedIterator(); }

    public IIterator keyIterator() { return orderedIterator(); }

    static HashMap getEntries(TimeoutHashMap2 map) {
        return map.entries;
    }

    static Object unwrapEntryValue(Object entry) {
        return entryValue(entry);
    }

    static LocatorHeap getExpiryQueue(TimeoutHashMap2 map) {
        return map.expiryQueue;
    }
}

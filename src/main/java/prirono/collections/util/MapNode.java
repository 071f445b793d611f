/*
 * One entry in a hash chain: the key and its cached hash are fixed, while the value and the next
 * link change in place.
 */
package prirono.collections.util;

/**
 * Entry of an ObjectLongMap bucket chain.
 */
public final class MapNode {
    final Object key;
    final int hash;
    volatile long value;
    volatile MapNode next;

    MapNode(Object k, int h, long v, MapNode n) {
        key = k;
        hash = h;
        value = v;
        next = n;
    }
}

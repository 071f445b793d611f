/*
 * Holds one key and value with a timestamp and next/prev links; TimeoutHashMap stores it as the
 * map value and as a node in its circular list.
 */
package prirono.collections.util;

public final class Link {
    final Object key;
    final int hash;
    Object value;
    long timestamp;
    Link next, prev;

    public Link(Object key, Object value, long timestamp) {
        this.key=key;
        this.value=value;
        this.timestamp=timestamp;
        // The hash is fixed at construction, with a constant used for a null key.
        hash=key==null?1192227:key.hashCode();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        Link other=(Link)o;
        // Key and value must both match, by reference or equals; timestamp and links are ignored.
        return !(key != other.key && (key == null || !key.equals(other.key)) || value != other.value && (value == null || !value.equals(other.value)));
    }

    @Override
    public String toString() {
        return "Link("+key+","+value+")";
    }
}

package prirono.collections.util;

/**
 * A map that keys can be put into and removed from.
 */
public interface WritableMap extends MapWriter
{
    /** @return the value the key had, or null. */
    Object remove(Object key);
}

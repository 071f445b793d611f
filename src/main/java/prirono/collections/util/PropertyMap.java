package prirono.collections.util;

/**
 * A map of properties that can be read and written by key.
 */
public interface PropertyMap extends MapWriter
{
    /** @return the value of the key, or null if the key is absent. */
    Object get(Object key);
}

package prirono.collections.util;

/**
 * Something that key-value pairs can be written into.
 */
public interface MapWriter
{
    /** @return the previous value of the key, or null. */
    Object put(Object key, Object value);
}

package prirono.collections.util;

/**
 * A map shared with tasks that remove its keys later.
 */
public interface SharedMap
{
    /** @return the value the key had, or null. */
    Object remove(Object key);
}

package prirono.collections.util;

/**
 * A collection whose elements are looked up by key.
 */
public interface KeyedCollection
{
}

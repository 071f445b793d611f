package prirono.collections.util;

/**
 * Read access to a list by index.
 */
public interface ListView extends IndexedCollection
{
}

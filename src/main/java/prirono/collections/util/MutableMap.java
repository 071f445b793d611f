package prirono.collections.util;

/**
 * A map that can be read, written and changed.
 */
public interface MutableMap extends MapCollection, WritableMap, PropertyMap
{
}

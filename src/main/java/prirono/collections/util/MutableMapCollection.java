package prirono.collections.util;

/**
 * A mutable map whose iterator can remove the entry it stands on.
 */
public interface MutableMapCollection extends MutableMap
{
    /** Puts every entry of the given map. */
    void putAll(MapCollection entries);

    MMapIterator iterator();
}

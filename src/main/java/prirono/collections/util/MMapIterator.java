package prirono.collections.util;

/**
 * Map iterator that can also remove the entry it stands on.
 */
public interface MMapIterator extends IMapIterator, Cursor, ListCursor
{
    /**
     * Shared iterator over an empty map.
     */
    MMapIterator EMPTY = new ParallelArrayMapIterator(new ParallelArrayMap(0));

    /**
     * Moves to the next entry, whose key and value then come from key and value.
     * @return false if there was no further entry.
     */
    boolean advance();
}

package prirono.collections.util;

/**
 * Requires that element indices can be fetched too.
 */
public interface IndexedCollection extends Collection
{
    /**
     * Shared empty instance.
     */
    IndexedCollection EMPTY = EmptyCollections.EMPTY;

    Object getFirst();

    Object getAt(int index);
}

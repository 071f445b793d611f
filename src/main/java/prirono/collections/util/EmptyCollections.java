package prirono.collections.util;

/**
 * Holds the shared empty indexed collection that IndexedCollection.EMPTY names.
 */
final class EmptyCollections
{
    static final IndexedCollection EMPTY = new CircularArrayList(0);

    private EmptyCollections()
    {
    }
}

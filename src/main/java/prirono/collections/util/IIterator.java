package prirono.collections.util;

/**
 * Forward-only iterator over the elements (or keys) of a project collection.
 */
public interface IIterator
{
    /** @return true if a further call to next returns an element. */
    boolean hasNext();

    /** Advances and returns the next element. */
    Object next();

    /** @return the number of elements of the collection being walked. */
    int size();
}

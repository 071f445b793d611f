package prirono.collections.util;

/**
 * Iterator that can remove the element it returned last while it walks.
 */
public interface ListCursor extends IIterator
{
    /**
     * Removes the element returned by the last call to next; the following next returns the
     * element after it.
     */
    void remove();
}

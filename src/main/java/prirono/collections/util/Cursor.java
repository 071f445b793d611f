package prirono.collections.util;

/**
 * Iterator that can show the element it stands on and remove it without breaking the iteration.
 */
public interface Cursor extends IIterator
{
    /**
     * Shared cursor over nothing.
     */
    ElementIterator EMPTY = new ArrayListIterator(new CircularArrayList(0), 0);

    /**
     * @return the element returned by the last call to next, or after a removal the element
     *         removed.
     */
    Object current();

    /**
     * Removes the element returned by the last call to next; the following next returns the
     * element after it. A second call without a next in between removes nothing.
     * @return the removed element.
     */
    Object removeCurrent();
}

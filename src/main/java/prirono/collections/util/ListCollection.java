package prirono.collections.util;

/**
 * A list: an indexed collection that elements can be appended to.
 */
public interface ListCollection extends IndexedCollection
{
    boolean add(Object element);

    void addLast(Object element);

    /** Appends every element of the collection, in its iteration order. */
    boolean addAll(Collection elements);

    /** @return the last element. */
    Object getLast();

    /** Iterators over the elements, first to last; each can remove the element it stands on. */
    ElementIterator elementIterator();

    IIterator elements();

    IIterator rawIterator();

    IIterator circularIterator();
}

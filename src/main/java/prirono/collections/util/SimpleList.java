package prirono.collections.util;

/**
 * Plain list of objects, iterated in the order they were added.
 */
public final class SimpleList
{
    private final CircularArrayList items;

    public SimpleList(int initialSize)
    {
        items = new CircularArrayList(initialSize);
    }

    public boolean add(Object item)
    {
        return items.add(item);
    }

    /**
     * Removes the first occurrence of the item.
     * @return true if it was found.
     */
    public boolean remove(Object item)
    {
        return items.removeElement(item);
    }

    /** @return an iterator over the items, first added first. */
    public IIterator elements()
    {
        return items.elements();
    }
}

package prirono.collections.util;

/**
 * A list of objects that elements can be removed from.
 */
public interface ObjectArray
{
    /** Removes the first occurrence of the element; @return true if it was found. */
    boolean remove(Object element);
}

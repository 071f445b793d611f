package prirono.collections.util;

/**
 * Cursor over the elements of a list.
 */
public interface ElementIterator extends Cursor, ListCursor
{
}

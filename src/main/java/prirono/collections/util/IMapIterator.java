package prirono.collections.util;

/**
 * Iterator over the keys of a map, which also gives the value of the key it returned last. The
 * value and key accessors come under the several names the callers use.
 */
public interface IMapIterator extends IIterator
{
    /** Advances and returns the next key; the same as next. */
    Object nextKey();

    /** Advances and returns the value of the next entry. */
    Object nextValue();

    /** @return the key returned by the last call to next. */
    Object key();

    /** The same as {@link #key}. */
    Object currentKey();

    /** @return the value of the key returned by the last call to next. */
    Object value();

    /** The same as {@link #value}. */
    Object getValue();

    /** The same as {@link #value}. */
    Object currentValue();

    /** The same as {@link #value}. */
    Object peekValue();
}

package prirono.util;

/**
 * An entry taken from a heap: the key it was sorted by and its value.
 */
public interface HeapEntry {
    public Object getKey();

    public Object getValue();
}

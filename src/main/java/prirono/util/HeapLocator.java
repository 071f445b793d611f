package prirono.util;

/**
 * A locator which can be stored in a {@link LocatorHeap}.
 * The heap keeps the index of the locator up to date.
 */
public interface HeapLocator extends HeapEntry {
    /** Whether it belongs to the given heap. */
    public boolean belongsTo(Object heap);

    /**
     * Set the heap it belongs to.  
     */
    public void setHeap(Object heap);

    /**
     * Set the index.  
     */
    public void setIndex(int index);

    /**
     * The slot this locator holds in its heap; the heap updates it on every move.
     */
    public int getIndex();

    /**
     * Key is used for sorting.
     */
    public Object replaceKey(Object wantToBe);

    public Object getKey();

    public Object getValue();

    public void setValue(Object value);
}

/*
 * Key and value entry for a heap that also records its array index and the heap it belongs to, so
 * the heap can find and move it in place. The public constructor starts at index -1 with no heap,
 * until setIndex and setHeap are called.
 */
package prirono.util;

public final class HeapLocator2 implements HeapLocator  {

    
    HeapLocator2(Object _key, Object _value , int _index) {
        m_key = _key;
        m_value = _value;
        m_index = _index;
    }

    public HeapLocator2(Object _key, Object _value) {
        this(_key,_value,-1);
    }

    /**
     * Compares by identity, not by equals.
     */
    public final boolean belongsTo(Object _heap) {
        return m_heap ==_heap;
    }
    public final void setHeap(Object _heap) {
        m_heap = _heap;
    }

    public final Object replaceKey(Object _key) {
        Object old = m_key;
        m_key = _key;
        return old;
    }
    public final Object getKey() {
        return m_key;
    }
    public final Object getValue() {
        return m_value;
    }
    public final void setValue(Object _value) {
        m_value = _value;
    }
    public final void setIndex(int _index) {
        m_index = _index;
    }
    public final int getIndex() {
        return m_index;
    }
    public final String toString() {
        return "LocatorImpl(" + m_key + ", " + m_value + ") in heap " + m_heap + "[" + m_index + "]" ;
    }



    private Object m_value;
    private Object m_key;
    private int m_index;
    private Object m_heap;
}

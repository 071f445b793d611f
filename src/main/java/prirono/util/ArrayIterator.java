/*
 * Walks the locator array of a LocatorHeap by index, with m_started telling whether the slot at
 * m_index is still to be returned. Before the first next, and again after removeCurrent, next
 * returns the slot at m_index without advancing; otherwise it first advances. removeCurrent hands
 * the current locator to the heap's removeLocator and keeps it in m_pending for current.
 */
package prirono.util;

import prirono.collections.util.Cursor;

/**
 * This is an iterator for a {@link LocatorHeap}.
 * It supports removal of the current node of the iterator.
 **/

public final class ArrayIterator implements Cursor {

    public ArrayIterator(LocatorHeap _source) {
        m_source = _source;
        m_started = true;
        m_pending = null;
        m_index = 0;
    }
    public boolean hasNext() {

        if (m_started) {
            if (m_index<LocatorHeap.sizeOf(m_source)) 
                return true;
            return false;
        }
        if (m_index+1<LocatorHeap.sizeOf(m_source)) 
            return true;
        return false;
    }
    public Object next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        if (m_started) {
            m_started = false;
            m_pending = null;
            return LocatorHeap.locatorsOf(m_source)[m_index];
        }
        return LocatorHeap.locatorsOf(m_source)[++m_index];
    }
    public Object removeCurrent() {

        // Before any next, or on a second removal, nothing is removed and m_pending comes back,
        // which is null before the first next.
        if (m_started) return m_pending;
        m_started = true;
        m_pending = LocatorHeap.locatorsOf(m_source)[m_index];
        m_source.removeLocator(m_pending);
        return m_pending;
    }

    public Object current() {
        if (m_started) return m_pending;
        return LocatorHeap.locatorsOf(m_source)[m_index];
    }
    public int size() {
        return LocatorHeap.sizeOf(m_source);
    }

    boolean m_started;
    HeapLocator m_pending;
    final LocatorHeap m_source;
    int m_index;
}

/*
 * Int counter in a Waitable whose accessors synchronize on the object, so read-modify-write steps
 * such as addAndGetValue and incrementAndGetValue are atomic against other callers. The += and ++
 * wrap around on int overflow.
 */
package prirono.util;

import prirono.Waitable;

public final class SyncCounter extends Waitable {

    public SyncCounter() {
        m_value = 0;
    }

    public SyncCounter(int _value) {
        m_value = _value;
    }

    public @Override String toString() {
        return String.valueOf(m_value);
    }

    public synchronized int getAndSetValue(int _new ) {
        int old = m_value;
        m_value = _new ;
        return old;
    }


    public synchronized int getValue() {
        return m_value;
    }
    public synchronized int addAndGetValue(int _value) {
        m_value += _value;
        return m_value;
    }
    /**
     * @return the new value
     **/
    public synchronized int incrementAndGetValue() {
        // Pre-increment returns the value after adding one, e.g. 4 becomes 5 and 5 is returned.
        return ++ m_value;
    }

    private int m_value;



    /** The same as getValue. */
    public synchronized int get() {
        return m_value;
    }

    /** The same as getAndSetValue. */
    public synchronized int getAndSet(int _new) {
        return getAndSetValue(_new);
    }
}

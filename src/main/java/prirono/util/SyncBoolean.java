/*
 * Boolean held in a Waitable whose public methods all synchronize on this object, so
 * getAndSetValue swaps the value atomically against other callers.
 */
package prirono.util;

import prirono.Waitable;

public final class SyncBoolean extends Waitable {

    public SyncBoolean(boolean _value) {
        m_value = _value;
    }


    public synchronized boolean getAndSetValue(boolean __new_) {
        boolean old = m_value;
        m_value = __new_;
        return old;
    }


    public synchronized boolean getValue() {
        return m_value;
    }

    private boolean m_value;

    /** The same as getAndSetValue. */
    public synchronized boolean getAndSet(boolean _new) {
        // A reentrant call; the lock is already held.
        return getAndSetValue(_new);
    }

    public synchronized void set(boolean _new) {
        m_value = _new;
    }
}

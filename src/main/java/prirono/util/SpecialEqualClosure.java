/*
 * Wraps a Runnable so that it compares and hashes by a separate key: two closures with equal keys
 * are equal even when their runnables differ, so a hash-based collection holds at most one of
 * them. run only delegates to the wrapped runnable.
 */
package prirono.util;

import prirono.syncexec2.DisposableRunnable;

public final  class SpecialEqualClosure implements DisposableRunnable {
    /**
     * Creates a runnable whose equality and hash code are those of the provided key object.
     **/
    public SpecialEqualClosure(Object _key,  Runnable _runnable) {
        m_runnable = _runnable;
        m_key = _key;
    }

    private final Runnable m_runnable;
    public void run() {
        m_runnable.run();
    }

    public String toString() {
        return "ClosureSpecialEqual of " + m_runnable;
    }
    private final Object m_key;

    public int hashCode() {
        return m_key.hashCode();
    }
    public boolean equals(Object _other) {
        if (! (_other instanceof SpecialEqualClosure)) return false;
        return m_key.equals( ((SpecialEqualClosure)_other).m_key);
    }
}

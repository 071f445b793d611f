/*
 * Runnable that calls stop with a fixed Signal on a ShutdownNotifier, taking equality and hash
 * code from the notifier alone; two closures for the same notifier are therefore equal even when
 * their signals differ.
 */
package prirono.util;

import prirono.Assert;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownNotifier;
import prirono.syncexec2.Signal;

public final  class StopEqualClosure implements DisposableRunnable {

    public StopEqualClosure(ShutdownNotifier t,  Signal _sig) {
        // Checked here because run, hashCode and equals all dereference the target.
        if (t == null) Assert.check(false, "prirono.util.misc.Closure.java(Closure.java:130)");
        m_target = t;
        m_signal = _sig;
    }

     public void run() {
        m_target.stop(m_signal);
    }

    public String toString() {
        return "ClosureStopEq of " + m_target;
    }

    private final ShutdownNotifier m_target;
    private final Signal m_signal;

    public int hashCode() {
        return m_target.hashCode();
    }
    public boolean equals(Object _other) {
        if (! (_other instanceof StopEqualClosure)) return false;
        return m_target.equals( ((StopEqualClosure)_other).m_target);
    }
}

/*
 * Extends status delegation to stopping. stop, stop(Signal) and finish all route to stopWith,
 * which alone can be overridden and by default forwards to getDelegate(), the same object that
 * answers status queries.
 */
package prirono.syncexec2;

public abstract class ShutdownDelegate extends DelegatingStatus implements ShutdownComponent {
    protected abstract ShutdownComponent getDelegate();

    @Override public final void stop() { stopWith(Signal.NORMAL); }
    @Override public void stopWith(Signal signal) { getDelegate().stopWith(signal); }
    @Override protected ShutdownTarget delegate() { return getDelegate(); }
    public final void stop(Signal signal) { stopWith(signal); }
    public final void finish(Signal signal) { stopWith(signal); }
    public final void notifyShutdown() { getDelegate().notifyShutdown(); }
}

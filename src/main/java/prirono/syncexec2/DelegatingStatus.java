/*
 * Forwards each status query shown here to the object returned by delegate(), which is called anew
 * on every query. The forwarding methods are final, so subclasses only choose the delegate.
 */
package prirono.syncexec2;

public abstract class DelegatingStatus implements ShutdownTarget {
    protected abstract ShutdownTarget delegate();

    @Override
    public final int getStatusCode() { return delegate().getStatusCode(); }
    @Override
    public final String describeStatus() { return delegate().describeStatus(); }
    @Override
    public final Object getResult() { return delegate().getResult(); }
    @Override
    public final boolean isShutdown() { return delegate().isShutdown(); }
    @Override
    public final boolean isStillRunning() { return delegate().isStillRunning(); }
    @Override
    public final boolean isStarted() { return delegate().isStarted(); }

    @Override
    public final boolean isSuccessful() { return delegate().isSuccessful(); }
}

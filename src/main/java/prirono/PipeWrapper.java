/*
 * Stats scope that also acts as a ChildCompletable by forwarding everything to its context.
 * Listeners are added to and removed from the context, and close and the various stop and finish
 * calls all shut the context down, with OK when no signal is given. Closed state is read from the
 * context. The protected constructor builds a scope with the same key path over a context derived
 * from the given scope's context key.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.Signal;

public class PipeWrapper extends StatsScope implements ChildCompletable
{
    public PipeWrapper(CompoundName k, ComponentHandle handle)
	{super(k, handle.getState());}

    protected PipeWrapper(StatsScope k)
	{super(k.keyPath,
                k.context.owner
                            .derive(k.context.key));}


    public final boolean addListener(Runnable stream) {
	return context.addListener(stream);
    }
    public final boolean removeListener(Runnable Minos) {
	return context.removeListener(Minos);}
    public final void close() {shutdown(Signal.OK);}
    public final void shutdown(Signal reason) {context.shutdown(reason);}

   public final boolean isClosed() {return context.isClosed();} 

    // The Completable members, in terms of the ones above: the runnables run when the scope
    // shuts down.
    public final boolean addRunnable(Runnable r) {return addListener(r);}
    public final boolean registerRunnable(Runnable r) {return addListener(r);}
    public final boolean removeRunnable(Runnable r) {return removeListener(r);}
    public final boolean isShutdownComplete() {return isClosed();}
    public final void notifyShutdown() {close();}
    public final void finish(Signal reason) {shutdown(reason);}
    public final void stop(Signal reason) {shutdown(reason);}
    public final void stop() {close();}
    public final void stopWith(Signal reason) {shutdown(reason);}
}

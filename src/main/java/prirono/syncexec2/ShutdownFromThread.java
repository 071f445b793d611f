package prirono.syncexec2;

import prirono.Assert;
import prirono.Callback;
import prirono.util.SpecialEqualClosure;

/**
 * Shutdown event forwarding to a ChildRegistry. Runnables are wrapped
 * together with their owner before they are handed over.
 */
public final class ShutdownFromThread
    extends ShutdownDelegate
    implements ShutdownEvent, SyncMarker, TaskAcceptor
{
    private SyncTSComponent component;
    private ChildRegistry target;

    public ShutdownFromThread(SyncTSComponent component, ChildRegistry target) {
        // Both arguments are required.
        if (component == null || target == null) Assert.require(false, "One or more arguments are null");
        this.component = component;
        this.target = target;
    }

    public SyncTSComponent getComponent() { return component; }

    @Override
    public String toString() { return "EvtShutdownFromMT(" + target + ")"; }

    /**
     * Wraps the runnable with its owner and adds it to the target's hooks.
     */
    public boolean submit(Runnable runnable) {
        // The runnable is wrapped with its owner so a later trySubmit with the same pair matches
        // it.
        return this.target.addRunnable(
            new SpecialEqualClosure
                (runnable, component.ownerOf(runnable)));
    }

    /**
     * Removes a previously submitted runnable by building an equal wrapper.
     */
    public boolean trySubmit(Runnable runnable) {
        return this.target.removeRunnable
            (new SpecialEqualClosure
                (runnable, component.ownerOf(runnable)));
    }

    /**
     * True once the target's hooks have run and no more can be added.
     */
    public boolean isHookListClosed() { return target.isDone(); }

    @Override protected final ShutdownComponent getDelegate() { return (ShutdownComponent) target; }

    /**
     * Runs the task once the target's hooks run; same as submit.
     */
    public void onComplete(Runnable task) { submit(task); }

    public boolean acceptTask(CompletionResult reason) {
        // Only valid when the target also implements TaskAcceptor.
        return ((TaskAcceptor) target).acceptTask(reason);
    }

    /**
     * Creates the open event on the target component and returns a shutdown
     * event for the current component forwarding to it.
     */
    public static ShutdownEvent create(SyncTSComponent currentComponent,
                                 SyncTSComponent target,
                                 Callback callback)
    {
        final ShutdownOpenEvent openEvent = new ShutdownOpenEvent(callback);
        // The open event is set up on the target's own thread; the returned event is usable at
        // once.
        target.execute(new ShutdownOpenTask(callback, target, openEvent));
        return new ShutdownFromThread(currentComponent, openEvent);
    }
}

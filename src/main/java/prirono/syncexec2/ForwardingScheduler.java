/*
 * Exposes protected scheduling and child-tracking operations of ShutdownableComponent as public
 * final methods, several under other names: addEntry attaches a child, attachChild enqueues a
 * shutdown event, and detachChild unregisters a DetachRunnable that wraps the event. acceptTask
 * removes the reason only when it is itself a Runnable and returns false otherwise. The static
 * dispatchTask offers one reason to each TaskAcceptor in a collection and ignores their answers.
 */
package prirono.syncexec2;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

/**
 * Exposes the component's scheduling operations as public final methods.
 */
public class ForwardingScheduler extends ShutdownableComponent implements TaskAcceptor {

    public ForwardingScheduler(SyncTSComponent target) {
        super(target);
    }

    @Override
    public final boolean queueRunnable(Runnable runnable) { return super.queueRunnable(runnable); }

    public final boolean addEntry(ChildCompletable checker) { return super.attachChild(checker); }

    public final boolean attachChild(ShutdownEvent e) { return super.enqueueShutdown(e); }

    public final void removeEntry(ChildCompletable checker) {
        super.detachChild(checker);
    }

    public final void addNamedEntry(ChildCompletable completable,
                              String name) {
        super.attachChildNamed(completable, name);
    }

    public final void attachWaitingChild(ShutdownEvent event) {
        event.onComplete(followStatus(event));
    }

    public final void detachEntry(ChildCompletable runnable) { super.detachAndUnregister(runnable); }

    public final boolean detachChild(ShutdownEvent event) { return super.unregisterRunnable(new DetachRunnable(this, event)); }

    @Override
    public final boolean enqueueShutdown(ShutdownNotifier shutdownNotifier) {
        return super.enqueueShutdown(shutdownNotifier);
    }

    public final boolean acceptTask(CompletionResult reason) {
        return reason instanceof Runnable && super.removeRunnable((Runnable) reason);
    }

    public final Runnable getRunnable(CompletionResult reason) { return super.statusRunnable(reason); }

    public final Runnable getRunnableAt(int i) { return super.statusRunnable(i); }

    public static void dispatchTask(Collection dispatchers, CompletionResult reason) {
        for (IIterator it = dispatchers.iterator(); it.hasNext();) {
            // Each element must be a TaskAcceptor; any other element makes the cast throw
            // ClassCastException and stops the dispatch.
            TaskAcceptor dispatcher = ((TaskAcceptor) it.next());
            dispatcher.acceptTask(reason);
        }
    }
}

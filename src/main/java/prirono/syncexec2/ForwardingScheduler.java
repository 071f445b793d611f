package prirono.syncexec2;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

/**
 * Exposes the component's scheduling operations as public final methods.
 */
public class ForwardingScheduler extends ShutdownableComponent implements TaskAcceptor {

    /**
     * All operations below only narrow the inherited ones to public final; none adds behaviour.
     */
    public ForwardingScheduler(SyncTSComponent target) {
        super(target);
    }

    @Override
    public final boolean queueRunnable(Runnable runnable) { return super.queueRunnable(runnable); }

    @Override
    public final boolean addEntry(ChildCompletable checker) { return super.addEntry(checker); }

    @Override
    public final boolean attachChild(ShutdownEvent e) { return super.attachChild(e); }

    @Override
    public final void removeEntry(ChildCompletable checker) {
        super.removeEntry(checker);
    }

    @Override
    public final void addNamedEntry(ChildCompletable completable,
                              String name) {
        super.addNamedEntry(completable, name);
    }

    @Override
    public final void attachWaitingChild(ShutdownEvent event) {
        super.attachWaitingChild(event);
    }

    public final void detachEntry(ChildCompletable runnable) { super.detachEntry(runnable); }

    @Override
    public final boolean detachChild(ShutdownEvent event) { return super.detachChild(event); }

    @Override
    public final boolean enqueueShutdown(ShutdownNotifier shutdownNotifier) {
        return super.enqueueShutdown(shutdownNotifier);
    }

    /**
     * Accepting a task means removing it from the pending runnables.
     */
    public final boolean acceptTask(CompletionResult reason) {
        return super.removeRunnable(reason);
    }

    @Override
    public final Runnable getRunnable(CompletionResult reason) { return super.getRunnable(reason); }

    @Override
    public final Runnable getRunnableAt(int i) { return super.getRunnableAt(i); }

    /**
     * Every dispatcher receives the same reason; their results are ignored.
     */
    public static void dispatchTask(Collection dispatchers, CompletionResult reason) {
        for (IIterator it = dispatchers.iterator(); it.hasNext();) {
            TaskAcceptor dispatcher = ((TaskAcceptor) it.next());
            dispatcher.acceptTask(reason);
        }
    }
}

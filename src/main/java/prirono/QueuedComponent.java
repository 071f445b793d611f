package prirono;

import prirono.syncexec2.RunnableQueue;
import prirono.syncexec2.SyncTSComponent;

/**
 * Component that runs queued runnables once its status leaves the initial value.
 */
public class QueuedComponent extends SyncListenerBase implements ConnectionHandle
{
    /**
     * Runnables to run once the status leaves the initial value.
     */
    private final RunnableQueue queue = new RunnableQueue();

    public QueuedComponent(SyncTSComponent component)
    {
        super(component);
        registerRunnable(queue);
        // 10005 is the idle status; any other value counts as shut down.
        status = 10005;
    }

    public final boolean isShutDown() {return (status != 10005); }
    
    public final void runWhenIdle(Runnable r)
    {
        component.checkThread();
        queue.addRunnableUnique(r);
    }

    public final void startIfIdle()
    {
        if (status == 10005)
        {
            setStatusCode(10000);
        }
    }

    @Override protected int setStatusCode(int value)
    {
        final boolean wasShutDown = isShutDown();
        int prevStatus = super.setStatusCode(value);
        // The queue runs only on the change out of 10005, so it runs once.
        if (!wasShutDown && isShutDown())
        {
            queue.run();
        }
        return prevStatus;
    }
    
    public ConfigNode getConfig() {return null;}

    /**
     * Stores the final code and result at once, so that the component counts as shut down while
     * the rest of its shutdown (telling its dependents) runs.
     */
    protected final void notifyFinished(int code, Object finalResult)
    {
        storeStatus(code, finalResult);
    }
}

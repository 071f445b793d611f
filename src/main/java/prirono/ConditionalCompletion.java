package prirono;

/**
 * Runs the task only if it is still the selector's ready task; the wake task is set under the
 * selector lock.
 */
public class ConditionalCompletion implements Runnable
{
    final ConnectionManager owner;private final AbstractCollectionProvider                task;
    ConditionalCompletion(ConnectionManager bf, AbstractCollectionProvider i)
    {
        owner = bf;task = i;
    }
    public void run()
    {
        synchronized (ConnectionManager.getSelector(owner).lock)
        {
            if (TcpSelector.getReadyTask(ConnectionManager.getSelector(owner)) != task) return;
            TcpSelector.setWakeTask(ConnectionManager.getSelector(owner),task);
        }
        // The task runs outside the lock.
        task.execute();
    }
}

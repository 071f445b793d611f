/*
 * Runs the poll task only if, under the select thread's lock, it is still the selector's ready
 * task; it is then set as the wake task and run outside the lock.
 */
package prirono;

public class ConditionalCompletion implements Runnable
{
    final TcpSelectThread owner;private final PollStruct                task;
    ConditionalCompletion(TcpSelectThread bf, PollStruct i)
    {
        owner = bf;task = i;
    }
    public void run()
    {
        synchronized (TcpSelectThread.ownerOf(owner).selectThread)
        {
            if (TcpSelector.getReadyTask(TcpSelectThread.ownerOf(owner)) != task) return;
            TcpSelector.setWakeTask(TcpSelectThread.ownerOf(owner),task);
        }
        task.run();
    }
}

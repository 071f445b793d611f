package prirono.syncexec2;

/**
 * Runs when an operation started by a DelayedTaskQueue is done: one fewer runs, and the next
 * waiting one starts.
 */
public final class TaskDoneHandler implements Runnable
{
  final DelayedTaskQueue queue;

  TaskDoneHandler( DelayedTaskQueue queue )
  {
    this.queue = queue;
  }

  public void run()
  {
    queue.runningCount--;
    DelayedTaskQueue.startNext( queue );
  }

  @Override
  public String toString()
  {
    return "TaskDone of " + queue;
  }
}

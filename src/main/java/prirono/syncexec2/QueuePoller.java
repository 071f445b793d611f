package prirono.syncexec2;

/**
 * The poll timer of a DelayedTaskQueue: it starts the next waiting operation, and marks the timer
 * as not armed first, so the queue arms it again while operations keep waiting.
 */
public final class QueuePoller implements Runnable
{
  final DelayedTaskQueue queue;

  QueuePoller( DelayedTaskQueue queue )
  {
    this.queue = queue;
  }

  public void run()
  {
    queue.timerArmed = false;
    DelayedTaskQueue.startNext( queue );
  }

  @Override
  public String toString()
  {
    return "QueuePoller of " + queue;
  }
}

package prirono.syncexec2;

import prirono.OctoThread;

/**
 * Runs a task that may block (a DNS lookup, a plain socket request) on a thread of its own, so the
 * worker of the component that hands it out is not held up, and then the done runnable, also when
 * the task throws.
 */
public final class BlockingTaskThread extends OctoThread
{
  private final Runnable task;
  private final Runnable done;

  BlockingTaskThread( SyncTSComponent owner, Runnable task, Runnable done )
  {
    super( owner.name + " blocking task" );
    this.task = task;
    this.done = done;
  }

  @Override
  public void runTask()
  {
    try
    {
      task.run();
    }
    catch( RuntimeException e )
    {
      recordError( e );
    }
    finally
    {
      done.run();
    }
  }
}

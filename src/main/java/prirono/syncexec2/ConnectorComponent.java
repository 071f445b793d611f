package prirono.syncexec2;

/**
 * Base of the components that make connections: it adopts the connect attempts it starts, so
 * they close with it, keeps the subscriptions it tracks until it ends, and runs its tasks on its
 * component.
 */
public abstract class ConnectorComponent extends TimedOperation
{
  protected ConnectorComponent( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Keeps the subscription until this ends, and disposes it then.
   */
  protected final void track( Disposable subscription )
  {
    queueRunnable( new DisposeTask( subscription ) );
  }

  /**
   * Attaches the attempt as a child, so it is closed when this ends.
   */
  protected final boolean adopt( ConnectAttempt attempt )
  {
    return attachChild( attempt );
  }

  /**
   * Queues the task on the component from any thread; false if the component is closed.
   */
  protected final boolean postTask( Runnable task )
  {
    return component.scheduleFromAnyThread( task );
  }

  /**
   * Runs the task now if on the component's thread, otherwise queues it there.
   */
  protected final void executeTask( Runnable task )
  {
    if( component.isOnWorkingThread() )
      task.run();
    else
      component.scheduleFromAnyThread( task );
  }

  /**
   * Runs the task after the delay under the id, unless this has ended by then.
   */
  protected final void scheduleTask( long delay, int id, Runnable task )
  {
    scheduleRunnableWithId( delay, id, task );
  }

  /**
   * Disposes a tracked subscription.
   */
  private static final class DisposeTask implements Runnable
  {
    private final Disposable subscription;

    DisposeTask( Disposable subscription )
    {
      this.subscription = subscription;
    }

    public void run()
    {
      subscription.dispose();
    }
  }
}

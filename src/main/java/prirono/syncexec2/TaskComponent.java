package prirono.syncexec2;

/**
 * A component-bound task that is started once, runs its work as tasks on its component and can
 * be aborted.
 */
public abstract class TaskComponent extends CancellableOperation
{
  /**
   * The component the task runs on.
   */
  protected final SyncTSComponent context;

  protected TaskComponent( SyncTSComponent component )
  {
    super( component );
    this.context = component;
  }

  /**
   * Runs the task soon on the component.
   */
  protected final void startTask( Runnable task )
  {
    enqueue( task );
  }

  /**
   * Shuts the task down with ABORT.
   */
  public final void abort()
  {
    finish( (CompletionResult) Signal.ABORT );
  }
}

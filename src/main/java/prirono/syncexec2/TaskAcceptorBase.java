package prirono.syncexec2;

/**
 * A task that runs on the component of its parent when scheduled, once per schedule; nothing runs
 * once the parent is shut down.
 */
public abstract class TaskAcceptorBase implements Runnable
{
  private final ChildCompletable parent;
  private boolean scheduled;

  protected TaskAcceptorBase( ChildCompletable parent )
  {
    this.parent = parent;
  }

  /**
   * What the task does.
   */
  public abstract void execute();

  public final void schedule()
  {
    if( scheduled || parent.isShutdown() )
      return;
    scheduled = true;
    parent.getComponent().addReady( this );
  }

  public final void run()
  {
    scheduled = false;
    if( parent.isShutdown() )
      return;
    execute();
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " of " + parent;
  }
}

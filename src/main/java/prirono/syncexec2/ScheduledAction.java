package prirono.syncexec2;

/**
 * An action that runs on its component when scheduled, at most once per schedule: scheduling it
 * again before it ran does not make it run twice. It gets its component from its parent, or when
 * the component binds it.
 */
public abstract class ScheduledAction extends AsyncAction implements ioHandler2
{
  private final ComponentNode parent;
  private SyncTSComponent component;
  private boolean scheduled;

  protected ScheduledAction( ComponentNode parent )
  {
    this.parent = parent;
    if( parent instanceof Completable )
      component = ((Completable) parent).getComponent();
  }

  /**
   * What the action does.
   */
  protected abstract void perform();

  public void attach( SyncTSComponent component )
  {
    this.component = component;
  }

  public final boolean isScheduled()
  {
    return scheduled;
  }

  /**
   * Makes the action run soon on its component.
   */
  public final void schedule()
  {
    if( scheduled )
      return;
    scheduled = true;
    component.addReady( this );
  }

  /**
   * Schedules the action, or takes back a schedule that has not run yet.
   */
  public final void setScheduled( boolean value )
  {
    if( value )
      schedule();
    else
      scheduled = false;
  }

  public final void signal()
  {
    schedule();
  }

  public final void run()
  {
    // A schedule that was taken back leaves the queued run without effect.
    if( !scheduled )
      return;
    scheduled = false;
    perform();
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " of " + parent;
  }
}

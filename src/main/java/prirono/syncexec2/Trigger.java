package prirono.syncexec2;

/**
 * Fires once on the component of its owner each time it is scheduled; scheduling it again before it
 * fired does not make it fire twice.
 */
public abstract class Trigger implements Runnable
{
  private final TriggerOwner owner;
  private boolean scheduled;

  protected Trigger( TriggerOwner owner )
  {
    this.owner = owner;
  }

  /**
   * What the trigger does when it fires.
   */
  public abstract void fire();

  public final boolean isScheduled()
  {
    return scheduled;
  }

  public final void schedule()
  {
    if( scheduled )
      return;
    scheduled = true;
    owner.getComponent().addReady( this );
  }

  public final void run()
  {
    if( !scheduled )
      return;
    scheduled = false;
    fire();
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " of " + owner;
  }
}

package prirono.syncexec2;

/**
 * An action that does its work on the component each time it has been signalled or scheduled.
 * An action made with the write flag (2) in its mask flushes pending writes by default.
 */
public abstract class LogBase extends ScheduledAction
{
  /**
   * The flag of the mask that makes runTask flush writes.
   */
  private static final int WRITE = 2;

  private final int mask;

  protected LogBase( ComponentListener listener )
  {
    super( listener );
    this.mask = 0;
  }

  protected LogBase( ParentComponent parent, int mask )
  {
    super( parent instanceof ComponentNode ? (ComponentNode) parent : null );
    attach( parent.getComponent() );
    this.mask = mask;
  }

  @Override
  protected final void perform()
  {
    runTask();
  }

  /**
   * The work; by default it flushes the writes if the mask has the write flag.
   */
  protected void runTask()
  {
    if( (mask & WRITE) != 0 )
      flushWrites();
  }

  /**
   * Flushes what is waiting to be written.
   */
  protected void flushWrites()
  {
  }
}

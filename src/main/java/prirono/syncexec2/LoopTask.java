package prirono.syncexec2;

/**
 * A task that does one step of a loop each time it runs, in the context of its parent.
 */
public abstract class LoopTask implements Runnable
{
  private final TaskContext parent;

  protected LoopTask( TaskContext parent )
  {
    this.parent = parent;
  }

  /**
   * One step of the loop.
   */
  protected abstract void step();

  public void run()
  {
    step();
  }

  @Override
  public String toString()
  {
    return getClass().getName() + " in " + parent.getName();
  }
}

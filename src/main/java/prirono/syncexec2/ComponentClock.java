package prirono.syncexec2;

import prirono.Waitable;

/**
 * The clock of a component. It is also the lock that guards the component's cross-thread queue
 * and the listener on which its worker waits while idle.
 */
public abstract class ComponentClock extends Waitable implements ExecutionListener
{
  /**
   * The current time in milliseconds.
   */
  public abstract long readTime();
}

package prirono.syncexec2;

/**
 * Base of a component that implements its own shutdown: performShutdown checks whether it is
 * closed already and, if not, records its final state with completeWith.
 */
public abstract class BaseComponent extends ShutdownStatus
{
  /**
   * Records the final code and result and wakes every thread that waits for the shutdown.
   */
  protected final void completeWith( int code, Object finalResult )
  {
    setShutdownState( code, finalResult );
    wakeAll();
  }
}

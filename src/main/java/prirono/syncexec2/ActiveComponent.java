package prirono.syncexec2;

/**
 * A component that does its work actively once started. A subclass that has nothing of its own
 * to start falls back at once: onFallback ends it in its default way.
 */
public abstract class ActiveComponent extends TimedOperation
{
  protected ActiveComponent( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * What the component does when it has no work of its own to run.
   */
  protected abstract void onFallback();

  @Override
  protected void doStart()
  {
    onFallback();
  }

  /**
   * Runs the task on the component; it is cancelled if this shuts down before it ran.
   */
  protected final void runTask( Runnable task )
  {
    scheduleRunnable( 0, task );
  }

  /**
   * Shuts down with the code.
   */
  protected final boolean terminate( int code )
  {
    return shutdown( code, defaultReason( code ) );
  }

  /**
   * The current state as text.
   */
  public final String getStatus()
  {
    return describeStatus();
  }
}

package prirono.syncexec2;

/**
 * A process of several steps on a component: onStart begins it, complete ends it with a code.
 */
public abstract class SyncProcess extends TimedOperation
{
  protected SyncProcess( SyncTSComponent component )
  {
    super( component );
  }

  /**
   * Begins the process; called once, by start.
   */
  protected abstract void onStart();

  @Override
  protected final void doStart()
  {
    onStart();
  }

}

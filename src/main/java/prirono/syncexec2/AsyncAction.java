package prirono.syncexec2;

/**
 * An action that runs later, on the component it is attached to.
 */
public abstract class AsyncAction implements Runnable
{
  /**
   * Binds the action to the component it will run on.
   */
  public abstract void attach( SyncTSComponent component );
}

package prirono.syncexec2;

/**
 * A handle that runs its dispose action once: when it is disposed, or when its component shuts
 * down first.
 */
public final class DisposeHandle implements Disposable, DisposableRunnable
{
  private final SyncTSComponent component;
  private Runnable onDispose;
  private boolean disposed = false;

  public DisposeHandle( SyncTSComponent component )
  {
    this.component = component;
    // A component that is shut down already runs this at once, which disposes the handle.
    component.addRunnable( this );
  }

  /**
   * Sets what disposing runs; a handle that is disposed already runs it at once.
   */
  public void setOnDispose( Runnable action )
  {
    synchronized( this )
    {
      if( !disposed )
      {
        onDispose = action;
        return;
      }
    }
    action.run();
  }

  public void dispose()
  {
    final Runnable action;
    synchronized( this )
    {
      if( disposed )
        return;
      disposed = true;
      action = onDispose;
      onDispose = null;
    }
    component.removeRunnable( this );
    if( action != null )
      action.run();
  }

  /**
   * Run as a shutdown hook of the component.
   */
  public void run()
  {
    dispose();
  }

  @Override
  public String toString()
  {
    return "DisposeHandle in " + component + (disposed ? " (disposed)" : "");
  }
}

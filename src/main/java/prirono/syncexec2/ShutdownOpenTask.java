package prirono.syncexec2;

import prirono.Callback;

/**
 * Sets up an open event on its target component's thread: the callback gets the event, and
 * completes it when what it waits for is there. A target that is already shut down completes the
 * event at once with its own state.
 */
public final class ShutdownOpenTask implements Runnable
{
  private final Callback callback;
  private final SyncTSComponent target;
  private final ShutdownOpenEvent event;

  ShutdownOpenTask( Callback callback, SyncTSComponent target, ShutdownOpenEvent event )
  {
    this.callback = callback;
    this.target = target;
    this.event = event;
  }

  public void run()
  {
    if( target.isShutdown() )
    {
      event.complete( Reasons.reasonFromStateText( target, "target" ) );
      return;
    }
    callback.accept( event );
  }

  @Override
  public String toString()
  {
    return "ShutdownOpen(" + event + ") in " + target;
  }
}

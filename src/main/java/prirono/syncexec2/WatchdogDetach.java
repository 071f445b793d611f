package prirono.syncexec2;

/**
 * Run when a watched component shuts down: the watchdog stops watching it.
 */
public final class WatchdogDetach implements Runnable
{
  final Watchdog watchdog;
  private final SyncTSComponent component;

  WatchdogDetach( Watchdog watchdog, SyncTSComponent component )
  {
    this.watchdog = watchdog;
    this.component = component;
  }

  public void run()
  {
    synchronized( watchdog.monitor2 )
    {
      watchdog.watched.remove( component );
    }
  }

  @Override
  public String toString()
  {
    return "WatchdogDetach(" + component + ")";
  }
}

package prirono.syncexec2;

/**
 * Runs when the statistics of a component are collected: it records the component's counts, and
 * once the component is shut down it closes the statistics, which are then final.
 */
public final class StatsRefresher implements Runnable
{
  final SliceWorker worker;

  StatsRefresher( SliceWorker worker )
  {
    this.worker = worker;
  }

  public void run()
  {
    final SyncTSComponent component = SliceWorker.componentOf( worker );
    SyncTSComponent.recordStats( component );
    if( component.isShutdown() && component.tracker != null && !component.tracker.isClosed() )
      component.tracker.close();
  }

  @Override
  public String toString()
  {
    return "StatsRefresher(" + worker + ")";
  }
}

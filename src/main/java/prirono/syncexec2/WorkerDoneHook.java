package prirono.syncexec2;

/**
 * Registered on the main object of a component: once the main object is done, the component
 * finishes with the main object's final state.
 */
public final class WorkerDoneHook implements Runnable
{
  final SliceWorker worker;

  WorkerDoneHook( SliceWorker worker )
  {
    this.worker = worker;
  }

  public void run()
  {
    final SyncTSComponent component = SliceWorker.componentOf( worker );
    SyncTSComponent.complete( component, Reasons.reasonFromStateText( component.executor, "main" ) );
  }

  @Override
  public String toString()
  {
    return "WorkerDoneHook(" + worker + ")";
  }
}

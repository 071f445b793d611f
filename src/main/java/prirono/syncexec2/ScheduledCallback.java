package prirono.syncexec2;

import prirono.TaskScheduler;

/**
 * Run on the component after a callback was registered: it hands the conditional run of the task
 * to the timer service. The task runs once, there or on the component's shutdown.
 */
public final class ScheduledCallback implements Runnable
{
  final SyncTSComponent component;
  private final TaskScheduler timerService;
  private final ConditionalRunnable conditional;
  private final DisposableRunnable task;

  ScheduledCallback( SyncTSComponent component, TaskScheduler timerService, ConditionalRunnable conditional, DisposableRunnable task )
  {
    this.component = component;
    this.timerService = timerService;
    this.conditional = conditional;
    this.task = task;
  }

  public void run()
  {
    timerService.execute( conditional );
  }

  @Override
  public String toString()
  {
    return "ScheduledCallback(" + task + ") in " + component;
  }
}

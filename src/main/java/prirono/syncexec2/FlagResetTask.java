/*
 * Clears the owning queue's timer-armed flag, then has DelayedTaskQueue start its next task.
 */
package prirono.syncexec2;

public class FlagResetTask implements Runnable
{
  final DelayedTaskQueue owner;
  
  FlagResetTask( DelayedTaskQueue creator){
    this.owner = creator;
  }
  public void run()
  {
    owner.timerArmed = false;
    DelayedTaskQueue.startNext( owner );
  }

}

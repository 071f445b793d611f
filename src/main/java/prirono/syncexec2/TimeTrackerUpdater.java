/*
 * Listener added to the agent by ThreadTimeTracker. When run in state 2, it charges the time since
 * lastSwitch to the work counter and moves lastSwitch forward, so the next startWork charges only
 * the rest.
 */
package prirono.syncexec2;

import prirono.Assert;

public class TimeTrackerUpdater implements Runnable
  {
  
  TimeTrackerUpdater(ThreadTimeTracker ttt)
    {
    tracker = ttt;
    }

  final ThreadTimeTracker tracker;

  public void run()
    {
    
    final int state = tracker.state;
    if( state != 2)
      {
      Assert.check( false, "State was " + state);
      }
    final long wakeupTime = tracker.getWakeupTime();
    // Nothing is charged until the first endIdle has set lastSwitch.
    if( tracker.lastSwitch != -1)
      {
      // at least once went to sleep
      tracker.workTimer.consume( wakeupTime - tracker.lastSwitch);
      tracker.workIntervalTimer.consume( wakeupTime - tracker.lastIdleStart);
      tracker.lastSwitch = wakeupTime;
      }
    return;
    } 
  
}

/*
 * Cleans up a TimerScheduler when run: it cancels all timers whose keys the scheduler holds, then
 * passes each registered runnable to the scheduler's removeListener.
 */
package prirono;

import prirono.syncexec2.Timers;

/**
 * Cancels the timers of a scheduler and removes its registered runnables.
 */
public class ConnectionCleanup implements Runnable
{
    final TimerScheduler scheduler;
        
    ConnectionCleanup(TimerScheduler TimerScheduler)
    {
        this.scheduler = TimerScheduler;
    }
    
    public void run()
    {
        Timers.cancelAll(scheduler.timers.keys());
                        
        Object[] wl = scheduler.runnables.keys();
        for (int ix = 0; ix < wl.length; ix++)
        {
            scheduler.removeListener((Runnable) wl[ix]);
        }                    
    }                             
}

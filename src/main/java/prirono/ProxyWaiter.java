/*
 * Schedulable runnable tied to a SessionController that logs a message whenever
 * rescheduleIfEarlier succeeds.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public class ProxyWaiter extends ScheduleableRunnable
{
    final SessionController owner;

    ProxyWaiter(SessionController owner, SyncTSComponent aTask, Runnable target)
    {
        super(aTask, target);
        this.owner = owner;
    }

    @Override
    public boolean rescheduleIfEarlier(long timeout)
    {
        boolean result = super.rescheduleIfEarlier(timeout);
        // Logged only when the base class reports the reschedule took effect; the timeout is
        // logged as given.
        if (result) {
            Log.log("We have sufficient proxy information for streaming. Will wait at most " + timeout 
                    + " for a complete result." , 15, "pe.PrExam");
        }
        return result;
    }

}

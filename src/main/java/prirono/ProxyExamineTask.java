package prirono;

import prirono.collections.util.ReferenceCounter;
import prirono.util.BackoffSequence;

/**
 * Runs a proxy examination for a ProxyExaminationScheduler: the backoff of the first error
 * category with pending requests grows one step, the wait starts over from now, the policy of
 * the manager is applied and the next examination is planned.
 */
public class ProxyExamineTask implements Runnable {

    final ProxyExaminationScheduler scheduler;

    ProxyExamineTask(ProxyExaminationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        if (this.scheduler.isShutdown()) {
            return;
        }
        ReferenceCounter[] counters = ProxyExaminationScheduler.getCounters(this.scheduler);
        BackoffSequence[] backoffs = ProxyExaminationScheduler.getBackoffs(this.scheduler);
        for (int i = 0; i < counters.length; i++) {
            if (!counters[i].isEmpty()) {
                // The next examination of this category waits one step longer.
                backoffs[i].getStartTime();
                break;
            }
        }
        ProxyExaminationScheduler.setBaseTime(this.scheduler, this.scheduler.component.currentTimeMillis());
        Log.log("Makes a proxy examination now", 15, "pxy.back");
        this.scheduler.timeoutEvent.fire();
        ProxyExaminationScheduler.applyPolicy(this.scheduler);
        ProxyExaminationScheduler.runExamination(this.scheduler);
    }
}

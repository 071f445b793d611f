package prirono;

import prirono.collections.util.ReferenceCounter;

/**
 * Runs when the proxy list of the manager has changed: the scheduler takes the new
 * configuration, the backoffs counted against the old list are reset, and pending requests get
 * an examination of the new list without the old waits.
 */
public class ProxyListChangeTask implements Runnable {

    final ProxyExaminationScheduler scheduler;

    ProxyListChangeTask(ProxyExaminationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        if (this.scheduler.isShutdown()) {
            return;
        }
        Log.log("The proxy list has changed", 15, "pxy.back");
        ProxyExaminationScheduler.setProxyConfig(this.scheduler,
                ProxyExaminationScheduler.getOwner(this.scheduler).currentState().result);
        ProxyExaminationScheduler.runTask(this.scheduler, ProxyExaminationScheduler.getResetTask(this.scheduler));
        ReferenceCounter[] counters = ProxyExaminationScheduler.getCounters(this.scheduler);
        for (int i = 0; i < counters.length; i++) {
            if (!counters[i].isEmpty()) {
                ProxyExaminationScheduler.setBaseTime(this.scheduler, this.scheduler.component.currentTimeMillis());
                break;
            }
        }
        ProxyExaminationScheduler.runExamination(this.scheduler);
    }
}

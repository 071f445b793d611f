package prirono;

import prirono.collections.util.ReferenceCounter;

/**
 * Counts a request registered with a ProxyExaminationScheduler in the counter of its error
 * category. The first request of a category starts the backoff wait from now.
 */
public class RequestAddedTask implements Runnable {

    final ProxyExaminationScheduler scheduler;
    private final String name;
    private final int type;

    RequestAddedTask(ProxyExaminationScheduler scheduler, String name, int type) {
        this.scheduler = scheduler;
        this.name = name;
        this.type = type;
    }

    public void run() {
        ReferenceCounter counter = ProxyExaminationScheduler.getCounters(this.scheduler)[this.type];
        boolean first = counter.isEmpty();
        counter.increment(this.name);
        if (first) {
            Log.log("First request of category " + this.type + ": " + this.name, 15, "pxy.back");
            ProxyExaminationScheduler.setBaseTime(this.scheduler, this.scheduler.component.currentTimeMillis());
        }
        ProxyExaminationScheduler.runExamination(this.scheduler);
    }
}

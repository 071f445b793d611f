package prirono;

import prirono.collections.util.ReferenceCounter;

/**
 * Takes a request off the counter of its error category when its handle is disposed. Once no
 * category has requests left, the backoffs are reset after ten minutes of success.
 */
public class RequestRemovedTask implements Runnable {

    final ProxyExaminationScheduler scheduler;
    private final String name;
    private final int type;

    RequestRemovedTask(ProxyExaminationScheduler scheduler, String name, int type) {
        this.scheduler = scheduler;
        this.name = name;
        this.type = type;
    }

    public void run() {
        ReferenceCounter[] counters = ProxyExaminationScheduler.getCounters(this.scheduler);
        counters[this.type].decrement(this.name);
        boolean allEmpty = true;
        for (int i = 0; i < counters.length; i++) {
            if (!counters[i].isEmpty()) {
                allEmpty = false;
            }
        }
        if (allEmpty) {
            ProxyExaminationScheduler.scheduleAt(this.scheduler,
                    this.scheduler.component.currentTimeMillis() + 600000L,
                    ProxyExaminationScheduler.getResetTask(this.scheduler));
        }
        ProxyExaminationScheduler.runExamination(this.scheduler);
    }
}

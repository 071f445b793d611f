package prirono;

import prirono.util.BackoffSequence;

/**
 * Resets the statistics of a ProxyExaminationScheduler after a period of success: every backoff
 * starts from its shortest wait again.
 */
public class ProxyResetTask implements Runnable {

    final ProxyExaminationScheduler scheduler;

    ProxyResetTask(ProxyExaminationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        if (this.scheduler.isShutdown()) {
            return;
        }
        Log.log("We have success for some time; so now we reset all backoff timeouts", 15, "pxy.back");
        BackoffSequence[] backoffs = ProxyExaminationScheduler.getBackoffs(this.scheduler);
        for (int i = 0; i < backoffs.length; i++) {
            backoffs[i].resetTimeout();
            backoffs[i].resetFailures();
        }
    }
}

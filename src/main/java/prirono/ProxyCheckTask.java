package prirono;

/**
 * The periodic check of a ProxyExaminationScheduler: takes over a changed proxy configuration
 * of the manager and then lets the scheduler plan the next examination.
 */
public class ProxyCheckTask implements Runnable {

    final ProxyExaminationScheduler scheduler;

    ProxyCheckTask(ProxyExaminationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        if (this.scheduler.isShutdown()) {
            return;
        }
        ProxyConfig current = ProxyExaminationScheduler.getOwner(this.scheduler).currentState().result;
        ProxyConfig known = ProxyExaminationScheduler.getProxyConfig(this.scheduler);
        // ProxyConfig compares by its XML form, so only a real change is logged.
        if (current != null && !current.equals(known)) {
            Log.log("Proxy configuration is now " + current, 15, "pxy.back");
            ProxyExaminationScheduler.setProxyConfig(this.scheduler, current);
        }
        ProxyExaminationScheduler.runExamination(this.scheduler);
    }
}

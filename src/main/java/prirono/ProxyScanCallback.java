package prirono;

/**
 * Called (on the scheduler's component) when the worker of a ProxyExaminationScheduler has
 * scanned the proxy settings: a changed configuration is taken over, and an examination that
 * is waiting runs at once instead of after its backoff.
 */
public class ProxyScanCallback implements Runnable {

    final ProxyExaminationScheduler scheduler;

    ProxyScanCallback(ProxyExaminationScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void run() {
        if (this.scheduler.isShutdown()) {
            return;
        }
        ProxyConfig current = ProxyExaminationScheduler.getOwner(this.scheduler).currentState().result;
        if (current == null || current.equals(ProxyExaminationScheduler.getProxyConfig(this.scheduler))) {
            return;
        }
        Log.log("Proxy scan found a new configuration " + current, 15, "pxy.back");
        ProxyExaminationScheduler.setProxyConfig(this.scheduler, current);
        Runnable examine = ProxyExaminationScheduler.getExamineTask(this.scheduler);
        if (ProxyExaminationScheduler.isScheduled(this.scheduler, examine)) {
            ProxyExaminationScheduler.runTask(this.scheduler, examine);
        }
    }
}

package prirono;

/**
 * Starts a proxy examination unless one already started at or after the requested time.
 */
public class ProxyExamTask implements Runnable {

    final ResultHandler owner;


    private final long timeout;


    private final prirono.syncexec2.Signal onDone;

    ProxyExamTask(final ResultHandler owner_, final long timeout_, final prirono.syncexec2.Signal onDone_) {
        this.owner = owner_;
        this.timeout = timeout_;
        this.onDone = onDone_;
    }

    /**
     * Runs the enclosing task.
     */
    public void run() {
        // An exam started at or after the requested time already satisfies the caller.
        if (ProxyExamControl.getState(ResultHandler.getOwner(owner)).startTime >= timeout) {
            onDone.signal();
            return;
        }
        // While an exam is pending, this caller relies on that exam and is not signalled here.
        if (ProxyExamControl.getState(ResultHandler.getOwner(owner)).pending) {
            return;
        }
        long time = ResultHandler.getOwner(owner).currentProxyTime();
        Log.log(
                "Starts a proxy examination at proxy time " + time + " because a user wants one started at " + timeout +
                        " or later and ours was started at " + ProxyExamControl.getState(ResultHandler.getOwner(owner)).startTime,
                15, "pxy.ctl");
        ProxyExamControl.setExamTime(ResultHandler.getOwner(owner), time);
        // The new exam time must not be before the requested time.
        if (ProxyExamControl.getExamTime(ResultHandler.getOwner(owner)) < timeout) {
            Assert.check(false, "prirono.proxy3.pmcontrol.ProxyExamControl.java(ProxyExamControl.java:166)");
        }
        // The state is replaced under the lock, marked pending, with the other fields kept.
        synchronized (ProxyExamControl.getLock(ResultHandler.getOwner(owner))) {
            ProxyExamControl.setState(ResultHandler.getOwner(owner), new ExamState(
                    ProxyExamControl.getState(ResultHandler.getOwner(owner)).source,
                    ProxyExamControl.getState(ResultHandler.getOwner(owner)).startTime,
                    ProxyExamControl.getState(ResultHandler.getOwner(owner)).status,
                    ProxyExamControl.getState(ResultHandler.getOwner(owner)).result,
                    ProxyExamControl.getState(ResultHandler.getOwner(owner)).detail,
                    true, null));
        }
        ProxyExamControl.getExamRunner(ResultHandler.getOwner(owner)).run();
    }
}

/*
 * Makes sure a proxy examination starts no earlier than the requested time. If the current
 * examination began at or after that time, onDone completes with OK. Otherwise it starts a new
 * examination, unless one is already running.
 */
package prirono;

public class ProxyExamTask implements Runnable {

    final ResultHandler owner;


    private final long timeout;


    private final prirono.syncexec2.MTEvent onDone;

    ProxyExamTask(final ResultHandler owner_, final long timeout_, final prirono.syncexec2.MTEvent onDone_) {
        this.owner = owner_;
        this.timeout = timeout_;
        this.onDone = onDone_;
    }

    /**
     * Runs the enclosing task.
     */
    public void run() {
        if (ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).startedAt >= timeout) {
            onDone.complete(prirono.syncexec2.Signal.OK);
            return;
        }
        // Returns without completing onDone; this task leaves it to the running examination.
        if (ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).examining) {
            return;
        }
        // A fresh proxy time is taken and stored as the start time. The check below asserts that
        // this time is not earlier than the requested one.
        long time = ResultHandler.getOwner(owner).nextId();
        Log.log(
                "Starts a proxy examination at proxy time " + time + " because a user wants one started at " + timeout +
                        " or later and ours was started at " + ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).startedAt,
                15, "pxy.ctl");
        ProxyExaminer3.setStartTime(ResultHandler.getOwner(owner), time);
        if (ProxyExaminer3.startTimeOf(ResultHandler.getOwner(owner)) < timeout) {
            Assert.check(false, "prirono.proxy3.pmcontrol.ProxyExamControl.java(ProxyExamControl.java:166)");
        }
        synchronized (ProxyExaminer3.lockOf(ResultHandler.getOwner(owner))) {
            // The state is replaced under the owner's lock. result and the three times are copied,
            // examining is set true and the last field is cleared. Then the update task runs
            // outside the lock.
            ProxyExaminer3.setState(ResultHandler.getOwner(owner), new ProxyState(
                    ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).result,
                    ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).startedAt,
                    ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).completedAt,
                    ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).lastChangedAt,
                    ProxyExaminer3.stateOf(ResultHandler.getOwner(owner)).unsuccessful,
                    true, null));
        }
        ProxyExaminer3.updateTaskOf(ResultHandler.getOwner(owner)).run();
    }
}

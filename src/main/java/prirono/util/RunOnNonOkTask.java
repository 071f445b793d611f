package prirono.util;

import prirono.syncexec2.ShutdownTarget;

/**
 * Wraps a task so it runs only while the target is not ok.
 */
public class RunOnNonOkTask implements Runnable {

    /** The task only runs if this target is not ok. */
    private final ShutdownTarget target;
    /** This is the action that will be performed if the target is not ok. */
    private final Runnable task;

    RunOnNonOkTask(ShutdownTarget target, Runnable task) {
        this.target = target;
        this.task = task;
    }

    public void run() {
        // isOk is checked when run is called, not when the wrapper is built.
        if (!target.isSuccessful())
            task.run();
    }

    @Override public String toString() {
        return "runOnNonOk "+task+" if "+target;
    }

}

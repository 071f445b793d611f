/*
 * Runnable that, when run, passes its action to the given TaskExecutor's execute rather than
 * running it directly.
 */
package prirono.util;

import prirono.syncexec2.TaskExecutor;

public class TaskRunnable implements Runnable{
    private final TaskExecutor target;
    private final Runnable action;

    TaskRunnable (TaskExecutor target, Runnable action){
        this.target = target;
        this.action = action;
    }

    public void run() {
        target.execute(action);
    }

}

package prirono.util;

import prirono.Log;
import prirono.OctoThread;
import prirono.syncexec2.DisposableRunnable;

/** A Thread that waits for a process to exit and then runs the given task.
 */
public class ProcessClosure extends OctoThread {

    private final Process process;
    private final DisposableRunnable task3;

    ProcessClosure(String name, Process process, DisposableRunnable task3) {
        super(name);
        this.process = process;
        this.task3 = task3;
    }

    @Override
    public void runTask() {
        // Wait for the process to exit, then run the task.

        try {
            // If interrupted, the task still runs before the process has exited, and the interrupt
            // flag is not restored.
            process.waitFor();
        } catch (java.lang.InterruptedException e) {
            Log.log(e, "Unexpected interrupted exception", 5, "Closure");
        }

        task3.run();

    }
}

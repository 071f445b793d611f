package prirono;

import prirono.syncexec2.Stoppable;

/**
 * A thread of its own that runs its task again and again until it is stopped; the task does one
 * piece of work per run, such as receiving one datagram.
 */
public final class WorkerThread extends OctoThread implements Stoppable {

    private final Runnable task;
    private volatile boolean stopped = false;

    public WorkerThread(String name, Runnable task) {
        super(name);
        this.task = task;
    }

    @Override
    public void runTask() {
        while (!stopped) {
            task.run();
        }
    }

    /**
     * The thread ends after the run in progress.
     */
    public void stop() {
        stopped = true;
    }
}

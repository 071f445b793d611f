/*
 * Runs blocking operations one at a time on the component's scheduler. submit starts an operation
 * at once when none is running and otherwise appends it to queue3. startTask arms the poll timer
 * whenever more work is waiting, counts the operation as running and registers completionTask
 * through whenDone. startNextTask takes queued operations in order, skipping those already shut
 * down, and disarms the timer once the queue is empty. cleanup disarms the timer and closes
 * whatever is still queued.
 */
package prirono.syncexec2;

import prirono.collections.util.CircularArrayList;

/**
 * Starts blocking operations one at a time. While one is running, further
 * operations are queued and a poll task is scheduled after 200 ms as long as
 * the queue is not empty.
 */
public final class DelayedTaskQueue extends ShutdownableComponent {
    int runningCount;
    final CircularArrayList queue3 = new CircularArrayList();
    boolean timerArmed;
    private final Runnable pollTask = new QueuePoller(this);
    private final Runnable completionTask =
        new TaskDoneHandler(this);

    public void submit(BlockingOperation queue) {
        if (queue.isShutdown()) return;
        if (isShutdown()) {
            queue.stop();
            return;
        }
        // runningCount is only incremented in this file; any nonzero value sends the operation to
        // the queue.
        if (0 != runningCount) {
            queue3.addLast(queue);
            setTimerArmed(true);
            return;
        }
        startTask(queue);
    }

    private void startTask(BlockingOperation queue) {
        setTimerArmed(!queue3.isEmpty());
        runningCount++;
        queue.start();
        queue.whenDone(completionTask);
    }

    private void setTimerArmed(boolean armed) {
        // The flag makes repeated calls do nothing, so pollTask is scheduled at most once until it
        // is cancelled.
        if (this.timerArmed == armed) return;
        if (armed) component.schedule(200L, pollTask);
        else component.cancel(pollTask);
        this.timerArmed = armed;
    }

    private void startNextTask() {
        if (isShutdown()) return;
        BlockingOperation queue;
        while (true) {
            if (queue3.isEmpty()) {
                setTimerArmed(false);
                return;
            }
            queue = (BlockingOperation) queue3.removeFirst();
            if (!queue.isShutdown()) break;
        }
        startTask(queue);
    }
    
    @Override
    protected void cleanup() {
        setTimerArmed(false);
        Closer.closeAll(queue3);
        queue3.reset();
    }

    public DelayedTaskQueue(SyncTSComponent component) { super(component); }

    static void startNext(DelayedTaskQueue queue) {
        queue.startNextTask();
    }

    static Runnable pollTaskOf(DelayedTaskQueue queue) {
        return queue.pollTask;
    }
}

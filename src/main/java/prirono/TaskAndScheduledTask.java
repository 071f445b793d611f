package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * An operation that ends by itself after a given time: as its own scheduled task it runs a
 * CountdownTask2 every second, which takes a second off the remaining time and ends the operation
 * with 40001 once none is left.
 */
public class TaskAndScheduledTask extends TimedOperation implements Runnable {

    private int remaining;
    private final Runnable countdown = new CountdownTask2(this);

    /**
     * @param millis the time until the operation ends
     */
    public TaskAndScheduledTask(SyncTSComponent component, int millis) {
        super(component);
        this.remaining = millis;
    }

    @Override
    protected void doStart() {
        scheduleRunnable(1000L, this);
    }

    public void run() {
        countdown.run();
        if (!isShutdown()) {
            scheduleRunnable(1000L, this);
        }
    }

    static int getRemaining(TaskAndScheduledTask task) {
        return task.remaining;
    }

    static void setRemaining(TaskAndScheduledTask task, int remaining) {
        task.remaining = remaining;
    }

    static boolean shutdown(TaskAndScheduledTask task, int code) {
        return task.complete(code);
    }

    @Override
    public String toString() {
        return "Countdown (" + remaining + " ms left)";
    }
}

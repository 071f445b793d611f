package prirono.syncexec2;

import prirono.Log;

/**
 * Run by a component's worker during its shutdown: tells every child that was still pending to
 * shut down.
 */
public final class ChildStopTask implements Runnable
{
    final SliceWorker worker;
    private final ShutdownComponent[] children;

    ChildStopTask(SliceWorker worker, ShutdownComponent[] children) {
        this.worker = worker;
        this.children = children;
    }

    public void run() {
        for (int i = 0; i < children.length; i++) {
            final ShutdownComponent child = children[i];
            if (child.isShutdown()) {
                continue;
            }
            Log.log("Stops " + child + " because " + worker + " shuts down", 20, "syncts");
            child.notifyShutdown();
        }
    }

    @Override
    public String toString() {
        return "ChildStop(" + children.length + ") in " + worker;
    }
}

/*
 * When run, logs the status text of the pending task's owner at level 15 and does nothing else.
 */
package prirono;

public class ContainerFinishedTask implements Runnable {
    final ReceiveDataTask channel;

    private final PendingTask task;

    ContainerFinishedTask(ReceiveDataTask rch, PendingTask ctask) {
        this.channel = rch;
        this.task = ctask;
    }

    public void run() {
        Log.log("container.or finished with status "
                + this.task.owner.statusText(), 15, "pe.TsPTCP");
    }
}

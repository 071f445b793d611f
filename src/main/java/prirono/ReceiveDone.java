package prirono;

/**
 * Logs, in debug mode, how the read of a PureTcpProbe's answer ended.
 */
public class ReceiveDone implements Runnable {

    final ReceiveDataTask task;
    private final PendingTask pending;

    ReceiveDone(ReceiveDataTask task, PendingTask pending) {
        this.task = task;
        this.pending = pending;
    }

    public void run() {
        PureTcpProbe probe = ReceiveDataTask.getChannel(this.task);
        Log.log(probe.logPrefix + "receiveData done: " + this.pending.owner.describeStatus(), 15, "pe.TsPTCP");
    }
}

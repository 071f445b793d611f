package prirono;

/**
 * Told when the upload writer of an HTTP write channel has started: the stream the channel belongs
 * to goes on.
 */
public class WriterStartListener implements Runnable {

    final ScheduledStartTask owner;

    WriterStartListener(ScheduledStartTask owner) {
        this.owner = owner;
    }

    public void run() {
        HttpWriteChannel.getParent(ScheduledStartTask.getChannel(owner)).proceed();
    }
}

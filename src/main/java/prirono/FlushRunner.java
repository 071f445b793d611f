package prirono;

/**
 * The flush task of a Balancer, posted by scheduleFlush: it runs one dispatch round.
 */
public class FlushRunner implements Runnable {

    final Balancer owner;

    FlushRunner(Balancer owner) {
        this.owner = owner;
    }

    public void run() {
        Balancer.runScheduledRound(this.owner);
    }
}

package prirono;

public class PollTask implements Runnable {
    final TimeGetterComponent owner;

    PollTask(TimeGetterComponent owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int nConnections = TimeGetterComponent.getMaxConnectionsOf(owner);
        if (nConnections > 0) {
            TimeGetterComponent.scheduleAfter(owner, nConnections, this);
        } else {
            TimeGetterComponent.startTimerOf(owner);
        }
    }
}

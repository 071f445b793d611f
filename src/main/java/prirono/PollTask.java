/*
 * Keeps polling while the owner allows connections: a positive maximum reschedules this task with
 * that count, while zero or less runs the owner's start timer instead.
 */
package prirono;

public class PollTask implements Runnable {
    final TimeGetterComponent owner;

    PollTask(TimeGetterComponent owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int nConnections = TimeGetterComponent.maxConnectionsOf(owner);
        if (nConnections > 0) {
            TimeGetterComponent.callSchedule(owner, nConnections, this);
        } else {
            TimeGetterComponent.runStartTimer(owner);
        }
    }
}

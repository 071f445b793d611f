package prirono;

/**
 * Runs on the main component after a lingering OctoStreamSocket was moved there: the successor
 * takes over the datagram socket and the pending timers of the old socket and goes on.
 */
public final class MoveCompletionTask implements Runnable {

    final OctoStreamSocket old;

    MoveCompletionTask(OctoStreamSocket old) {
        this.old = old;
    }

    public void run() {
        final OctoStreamSocket successor = OctoStreamSocket.getMovedTo(old);
        if (successor != null) {
            OctoStreamSocket.handoff(successor, old);
        }
    }
}

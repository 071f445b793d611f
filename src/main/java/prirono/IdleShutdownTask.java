/*
 * Logs why, then shuts the owning sender down with reason TIMEOUT. The 60000 ms in the message is
 * fixed text; the task measures nothing itself.
 */
package prirono;

public class IdleShutdownTask implements Runnable {

    final Http10Sender owner;

    IdleShutdownTask(final Http10Sender owner_) {
        this.owner = owner_;
    }

    /**
     * Shuts the owner down after it has been idle.
     */
    public void run() {
        Log.log(
                "We shutdown " + this.owner + " because nothing has been written for " + 60000L +
                        " milliseconds",
                15, "http10sc");
        Http10Sender.shutdown(this.owner, prirono.syncexec2.ShutdownReason.TIMEOUT);
    }
}

/*
 * Timer task bound to one timeout id of an OctoStreamSocket: running it does nothing on a closed
 * socket, logs and stops when the socket's scsi component is shut down, and otherwise resets
 * deadline to Long.MAX_VALUE, hands the timeout id to scsi and refreshes the socket.
 */
package prirono;

public final class TimeoutTask2 implements Runnable
{
    final int timeoutId;
    long deadline;
    final OctoStreamSocket owner;

    TimeoutTask2(OctoStreamSocket owner, int timeoutId)
    {
        this.owner = owner;
        this.deadline=Long.MAX_VALUE;
        this.timeoutId = timeoutId;
    }

    public void run()
    {
        if (this.owner.isClosed()) {
            return;
        }
        if (prirono.syncexec2.ComponentState.isShutdown(OctoStreamSocket.getScsi(this.owner).getState())) {
            Log.log(this + " tries to run, but scsi is shutdown ", 5, "octostrm");
            return;
        }
        this.deadline = Long.MAX_VALUE;
        OctoStreamSocket.getScsi(this.owner).setTimeout(this.timeoutId);
        OctoStreamSocket.refresh(this.owner);
    }
	    
    @Override
    public String toString()
    {
        return new StringBuilder("MyTimeout(").append(this.timeoutId).append(") for ").append(this.owner).toString();
    }
}

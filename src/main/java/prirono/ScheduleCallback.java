package prirono;

/*
    Passes the SSL session's result on to the connector when the timeout task fires.
*/
public class ScheduleCallback implements Runnable {
	final ConnectTimeoutTask owner;
	ScheduleCallback(ConnectTimeoutTask owner) {
		this.owner = owner;
	}
	/**
	 * The session result is read when the task runs, not when it was scheduled.
	 */
	public void run() {
    		ConnectTimeoutTask.getOwner(owner).finish(prirono.syncexec2.Reasons.reasonFromState(SslConnector.getSession(ConnectTimeoutTask.getOwner(owner))));
	}
}

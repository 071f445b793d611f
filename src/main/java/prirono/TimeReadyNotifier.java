/*
 * Disposable runnable that forwards its run call to LogTime.onTimeReady for its owner.
 */
package prirono;

public class TimeReadyNotifier implements prirono.syncexec2.DisposableRunnable {
	final LogTime owner;

	TimeReadyNotifier(LogTime newOwner)
	{
		this.owner = newOwner;
	}

	public void run()
	{
		LogTime.onTimeReady(owner);
	}
}

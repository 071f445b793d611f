/*
 * Runs tasks and reports the current time in milliseconds.
 */
package prirono;

public abstract interface Scheduler
{
	public abstract void schedule(Runnable paramRunnable);
	public abstract long currentTime();
}

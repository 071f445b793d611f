/*
 * Minimal executor interface that takes one Runnable per execute call.
 */
package prirono;

public interface TaskScheduler
{
	void execute(Runnable task);
}

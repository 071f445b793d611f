package prirono.util;

/**
 * Removes a task from its owning {@link Listener} when run.
 */
public class UnregisterTask implements Runnable {

	final Listener owner;
	private final Runnable task;

	UnregisterTask(final Listener owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}

	public void run() {
		// Removes the very task object given when this was made.
		owner.removeListener(task);
	}

	@Override
	public String toString() {
		// Text for log output; calls toString on the task and owner.
		return "arUnregister of " + task +" in " + owner;
	}
}

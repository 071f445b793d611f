/*
 * Deferred registration: running it adds the held task to its owner, so adding can be queued like
 * any other Runnable.
 */
package prirono.util;

public class RegisterTask implements Runnable {

	final Listener owner;
	private final Runnable task;

	RegisterTask(final Listener owner, final Runnable task) {
		this.owner = owner;
		this.task = task;
	}
	public void run() {
		owner.addListener(task);
	}
	@Override
	public String toString() {
		return "arRegister of "+task+" in " + owner;
	}
}

package prirono;

/**
 * Runs a task of an HTTP read channel only while the channel is still open.
 */
public final class GuardedTask implements Runnable {

	final prirono.syncexec2.ShutdownTarget channel;

	private final Runnable task;

	GuardedTask(prirono.syncexec2.ShutdownTarget channel, Runnable task) {
		this.channel = channel;
		this.task = task;
	}

	public void run() {
		if (!channel.isShutdown()) task.run();
	}
}

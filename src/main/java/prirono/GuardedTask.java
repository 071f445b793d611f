package prirono;

/**
 * Runs a task of an HTTP read channel only while the channel is still open.
 */
public final class GuardedTask implements Runnable {

	final HttpReadChannel channel;

	private final Runnable task;

	GuardedTask(HttpReadChannel channel, Runnable task) {
		this.channel = channel;
		this.task = task;
	}

	public void run() {
		if (!channel.isShutdown()) task.run();
	}
}

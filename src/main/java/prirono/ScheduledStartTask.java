package prirono;

/**
 * Task which starts the upload of the response.
 */
public class ScheduledStartTask implements Runnable {

	/**
	 * Parent that we start to provide content for.
	 */
	final HttpWriteChannel channel;

	/**
	 * Creates the task for the stated channel.
	 * @param existingChain the channel
	 */
	ScheduledStartTask(final HttpWriteChannel existingChain) {
		this.channel = existingChain;
	}

	public void run() {

		// If ready, the writer is created and started now. Otherwise a 5000 ms timeout is armed
		// and the parent goes on without waiting.
		if (HttpWriteChannel.isReady(this.channel)) {
			// Create and start the writer
			HttpWriteChannel.setWriter(this.channel, Http11Stream
					.getConnector(HttpWriteChannel.getParent(this.channel)).createWriter(this.channel.component,
							HttpWriteChannel.getSource(this.channel)));
			// The listener is set before start so that no start event is missed.
			HttpWriteChannel.getWriter(this.channel).setListener(
					new WriterStartListener(this));
			HttpWriteChannel.getWriter(this.channel).start();
		} else {

			// Arm the timeout and let the parent continue
			this.channel.component.schedule(5000L, HttpWriteChannel.getTimeoutTask(this.channel));
			HttpWriteChannel.setWaiting(this.channel, true);

			HttpWriteChannel.getParent(this.channel).proceed();
		}
	}

	static HttpWriteChannel getChannel(final ScheduledStartTask task) {
		return task.channel;
	}
}

/*
 * Runnable bound to one PureTcpProbe. run builds a PendingTask that pairs a ReadOperation on the
 * probe's transport with a ReceiveCompletion, hands both to relayWithTask and, in debug mode, also
 * registers a ReceiveDone for when the read is done.
 */
package prirono;

/**
 * Starts an asynchronous read on the probe's transport; with a proxy, the transport is flushed
 * before reading.
 */
public class ReceiveDataTask implements Runnable {
	final PureTcpProbe channel;

	ReceiveDataTask(PureTcpProbe probe) {
		this.channel = probe;
	}

	public void run() {
		if (PureTcpProbe.debugEnabled()) {
			PureTcpProbe.debugLogOf(this.channel, new StringBuilder().append("receiveData executed: ").append(PureTcpProbe.getTarget(this.channel)).toString());
			PureTcpProbe.debugLogOf(this.channel, new StringBuilder().append("channel.getReasonString(): ").append(PureTcpProbe.getTransport(this.channel).describeStatus()).toString());
		}

		if (PureTcpProbe.isUseProxy(this.channel)) {
			PureTcpProbe.getTransport(this.channel).flush();
		}

		final PendingTask pending = new PendingTask();

		pending.owner = new prirono.syncexec2.ReadOperation(PureTcpProbe.getTransport(this.channel), 1, 9999);

		// The completion receives both this task and the pending record.
		pending.task = new ReceiveCompletion(this, pending);

		PureTcpProbe.relayWithTask(this.channel, pending.owner, pending.task);

		// Registered only after the operation has been handed to relayWithTask.
		if (PureTcpProbe.debugEnabled()) {
			pending.owner.whenDone(new ReceiveDone(this, pending));
		}
	}

	static PureTcpProbe getChannel(ReceiveDataTask task) {
		return task.channel;
	}
}

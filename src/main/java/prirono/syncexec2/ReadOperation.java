/*
 * Reads from a ByteStream into an OctoBuffer between a minimum and a maximum byte count.
 * Construction checks min <= max and ties the source to this operation with a watcher runnable.
 * doStart resets the one ReadListener and registers it through bindListener, so cleanup releases
 * it. Static accessors let package classes read the buffer and limits, change the limits and shut
 * the operation down.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.ByteStream;
import prirono.Cancellable;
import prirono.util.OctoBuffer;

/**
	Reads between minBytes and maxBytes of data from a ByteStream into a buffer.
 */

public class ReadOperation extends MappedOperation {
	private final ByteStream source;
	private OctoBuffer buffer;
	private int minBytes;
	private int maxBytes;
	private final ReadListener listener = new ReadListener(this);

	public ReadOperation(ByteStream source, int maxBytes) {
		// Both limits are maxBytes, and the buffer is built with min(maxBytes, 64): maxBytes 1000
		// gives new OctoBuffer(64) with min and max 1000.
		this(source, new OctoBuffer((maxBytes < 64) ? maxBytes : 64), maxBytes, maxBytes);
	}

	public ReadOperation(ByteStream source, int minBytes, int maxBytes) {
		this(source, new OctoBuffer(maxBytes), minBytes, maxBytes);
	}

	 public ReadOperation(ByteStream source, OctoBuffer buffer, int minBytes, int maxBytes) {
		super(source.getComponent());




		if (!(minBytes <= maxBytes)) Assert.check(false, "prirono.syncexec2.operations.OperationRead.java(OperationRead.java:68)");

		this.source = source;
		this.buffer = buffer;
		this.minBytes = minBytes;
		this.maxBytes = maxBytes;

		// attachWaitingChild registers a watcher on the source and, when the source accepts it,
		// queues the same watcher here.
		attachWaitingChild(source);
	}

	@Override
	protected final void doStart() {
		// The listener is a single final instance, so it is reset before every bind.
		listener.reset();
		// Skips binding once the operation has shut down, so a finished read leaves no listener on
		// the source.
		if (isRunning()) {
			bindListener(source, listener);
		}
	}

	public final OctoBuffer getBuffer() {
		return buffer;
	}

	protected void onRead() {
	}

	static ByteStream sourceOf(ReadOperation op) {
		return op.source;
	}

	static OctoBuffer bufferOf(ReadOperation op) {
		return op.buffer;
	}

	static int maxBytesOf(ReadOperation op) {
		return op.maxBytes;
	}

	/**
	 * Shuts down with the given code and the reason defaultReason gives for that code.
	 */
	static boolean shutdownOf(ReadOperation op, int code) {
		return op.shutdown(code, op.defaultReason(code));
	}

	static int minBytesOf(ReadOperation op) {
		return op.minBytes;
	}

	static void setMinBytes(ReadOperation op, int minBytes) {
		op.minBytes = minBytes;
	}

	static void setMaxBytes(ReadOperation op, int maxBytes) {
		op.maxBytes = maxBytes;
	}


}

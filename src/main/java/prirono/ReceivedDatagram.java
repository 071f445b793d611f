/*
 * Pooled holder for one incoming datagram. It has a fixed 1464-byte array with reader and payload
 * views over it, a header buffer, and sender and handler links set by reset. reset and bind queue
 * the completion runnable on the connection's component. obtain takes an instance from a static
 * pool, and recycle clears it and returns it. getKey, hashCode and equals all ask the sender,
 * passing the header buffer, its digest length and the peer.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class ReceivedDatagram {
	long sequenceNumber;
	AddressedHandler handler;
	SocksChannelBase sender;
	Object peer;
	HostPort2 header;
	AbstractMessage cachedKey;
	/**
	 * Cleared by reset; decode prepends its digestLength bytes to the target.
	 */
	final prirono.util.OctoBuffer headerBuffer = new prirono.util.OctoBuffer(6);

	/**
	 * Backing array for reader and payload; reset may point payload at the caller's bytes, and
	 * recycle points it back here.
	 */
	public final byte[] data = new byte[1464];
	final AddressedBuffer reader;
	final prirono.util.OctoBuffer payload;
	ConnectionContext connection;
	SyncTSComponent component;
	private final Runnable completion;
	/**
	 * Upper bound for pool growth; the pool array starts at this size.
	 */
	static int maxPoolSize = 5;

	private static final Waitable poolLock = Waitable.create("ReceivedDatagram");
	private static ReceivedDatagram[] pool = new ReceivedDatagram[maxPoolSize];
	private static int poolSize = 0;
	/**
	 * Set when recycle found the pool full; growth is considered only after the pool has since
	 * been drained to empty.
	 */
	private static boolean poolFull = false;

	public long getSequenceNumber() {
		return this.sequenceNumber;
	}

	public HostPort2 getHeader() {
		return this.header;
	}

	/**
	 * Computed once and cached until reset or recycle clears it.
	 */
	public AbstractMessage getKey() {
		if (this.cachedKey == null) {
			this.cachedKey = this.sender.encodeBody(this.headerBuffer, this.headerBuffer.digestLength(), this.peer);
		}
		return this.cachedKey;
	}

	/**
	 * Needs a non-null sender, so it is valid only after reset.
	 */
	public int hashCode() {
		return this.sender.decodeLength(this.headerBuffer, this.headerBuffer.digestLength(), this.peer);
	}

	/**
	 * True only for an AbstractMessage that the sender matches; since this class declares no
	 * supertype, another ReceivedDatagram is never equal.
	 */
	public boolean equals(final Object other) {
		if (((other instanceof AbstractMessage)) && (this.sender.matches((AbstractMessage) other, this.headerBuffer, this.headerBuffer.digestLength(), this.peer))) {
			return true;
		}
		return false;
	}

	public prirono.util.OctoBuffer getBuffer() {
		return this.payload;
	}

	/**
	 * Requires headerBuffer.capacity() to be 0, otherwise Assert.check gets false. The digest
	 * bytes are prepended to target before handler.sendTo, and that many bytes of target are
	 * skipped afterwards.
	 */
	public boolean decode(final prirono.util.OctoBuffer target, final int quota) {
		if (this.headerBuffer.capacity() != 0) {
			Assert.check(false, "prirono.socket3.datagram.ReceivedDatagram.java(ReceivedDatagram.java:109)");
		}
		final int i = this.headerBuffer.digestLength();

		target.prependBytes(this.headerBuffer.toArray(), 0, i);

		final boolean result = this.handler.sendTo(this.reader, target, quota, this.peer);

		target.skip((long) i);
		return result;
	}

	public boolean decode(final prirono.util.OctoBuffer target) {
		return decode(target, 0);
	}

	/**
	 * Drops all object links, so a pooled instance holds nothing of its last socket. When the pool
	 * is full the instance is simply not kept. After a full pool has been drained to empty and the
	 * array is smaller than maxPoolSize, it grows by a third, capped at the maximum: 3 becomes 4,
	 * and 6 with a maximum of 10 becomes 8.
	 */
	public void recycle() {
		this.cachedKey = null;
		this.handler = null;
		this.peer = null;
		this.sender = null;
		this.connection = null;
		this.component = null;
		this.payload.wrap(this.data, 0);
		synchronized (poolLock) {
			if (poolSize >= pool.length) {
				poolFull = true;
				return;
			}
			if ((poolSize == 0) && (poolFull)) {
				if (pool.length < maxPoolSize) {
					int i = pool.length * 4 / 3;
					if (i > maxPoolSize) {
						i = maxPoolSize;
					}
					pool = new ReceivedDatagram[i];
				}
				poolFull = false;
			}
			pool[(poolSize++)] = this;
		}
	}

	/**
	 * Points the shared reader back at data on each call and returns that same reader.
	 */
	public AddressedBuffer getInput() {
		this.reader.setData(this.data);

		return this.reader;
	}

	public String toString() {
		if (this.sender == null) {
			return super.toString();
		}
		return new StringBuilder().append("datagram ").append(getKey()).append(" --> ").append(this.sender.getEndpoint()).toString();
	}

	/**
	 * The socket serves as both handler and sender, and the address as both header and peer. bind
	 * runs last, so the completion is queued only after every field is set.
	 */
	public void reset(final long sequenceNumber, final byte[] bytes, final int offset, final HostPort2 address, final UdpSocketBase socket) {
		this.payload.wrap(bytes, offset);

		this.headerBuffer.clear();
		this.handler = socket;
		this.sender = socket;
		this.header = address;
		this.peer = address;
		this.sequenceNumber = sequenceNumber;
		this.cachedKey = null;
		bind(socket);
	}

	/**
	 * Each call queues the completion on the component once more.
	 */
	public void bind(final ConnectionContext c) {
		this.connection = c;
		this.component = c.getComponent();
		this.component.execute(this.completion);
	}

	/**
	 * Last in, first out; the slot is cleared on removal, and a new instance is made outside the
	 * lock when the pool is empty.
	 */
	public static ReceivedDatagram obtain() {
		synchronized (poolLock) {
			if (poolSize > 0) {
				poolSize--;
				final ReceivedDatagram recycled = pool[poolSize];
				pool[poolSize] = null;

				return recycled;
			}
		}
		return new ReceivedDatagram();
	}

	/**
	 * reader and payload both start over the same data array.
	 */
	public ReceivedDatagram() {
		this.reader = new AddressedBuffer(this.data);
		this.payload = new prirono.util.OctoBuffer(this.data);
		this.completion = new CompletionRunnable(this);
	}
}

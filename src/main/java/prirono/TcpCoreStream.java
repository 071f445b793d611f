/*
 * Channel2 adapter over a Selectable that moves data as DataPacket objects. Writes are split into
 * packets of at most maxSegment bytes, which is read lazily from socket.getInterestOps on the
 * first write. Reads unpack received packets into readBuffer, and a packet with its last flag set
 * marks end of stream. Most other methods forward directly to the socket.
 */
package prirono;

public final class TcpCoreStream implements Channel2 {
	private Selectable socket;
	/**
	 * -1 until the first write, so getState returns -1 before any write.
	 */
	private int maxSegment = -1;

	/**
	 * Holds the unread rest of the latest packet; it is replaced when the next packet is fetched.
	 */
	private prirono.util.OctoBuffer readBuffer = new prirono.util.OctoBuffer();
	private boolean remoteEof = false;
	private boolean outputClosed = false;

	private TcpCoreStream(final Selectable socket) {
		this.socket = socket;
	}

	public void setHandler(final BaseItem handler) {
		this.socket.setListener(handler);
	}

	public void setTimeout(final int timeout) {
		this.socket.onTimer(timeout);
	}

	/**
	 * Marks output as closed, so a later close sends no end marker.
	 */
	public void open() {
		this.outputClosed = true;
		this.socket.close2();
	}

	/**
	 * The write is limited to reader.remaining() and sent in chunks of at most maxSegment bytes.
	 * It stops at the first packet the socket refuses and returns the bytes accepted so far. For
	 * example, length 3000 with 2500 remaining and a segment size of 1000 sends 1000, 1000 and 500
	 * and returns 2500.
	 */
	public int writeBuffer(final prirono.util.DataReader reader, final int length) {
		int i = 0;
		if (this.maxSegment == -1) {
			this.maxSegment = this.socket.getInterestOps();
		}
		if (this.maxSegment <= 0) {
			Assert.check(false, "prirono.socket2.rstream.core.fromrpacket.TcpCoreSocket.java(TcpCoreSocket.java:54)");
		}
		int i1 = length;
		if (i1 > reader.remaining()) {
			i1 = reader.remaining();
		}
		while (i1 > 0) {
			// The reader is advanced only after register succeeds, so a refused chunk stays
			// unread.
			final byte[] chunk = reader.getBytes(0, Math.min(i1, this.maxSegment));
			if (!this.socket.register(new DataPacket(false, chunk, 0, chunk.length, false))) {
				return i;
			}

			i += chunk.length;
			reader.skip((long) chunk.length);

			i1 -= chunk.length;
		}
		return i;
	}

	/**
	 * Same chunking as writeBuffer, over the caller's array slice: 2500 bytes with a segment size
	 * of 1000 go out as 1000, 1000 and 500.
	 */
	public int writeBytes(final byte[] data, int offset, int length) {
		int i = 0;
		if (this.maxSegment == -1) {
			this.maxSegment = this.socket.getInterestOps();
		}
		while (length > 0) {
			final int count = Math.min(length, this.maxSegment);
			if (!this.socket.register(new DataPacket(false, data, offset, count, false))) {
				return i;
			}

			i += count;
			offset += count;

			length -= count;
		}
		return i;
	}

	/**
	 * False only when the socket is closed, nothing is buffered and no end marker was seen; after
	 * end of stream it stays true, so the caller can still read -1.
	 */
	public boolean isReadable() {
		if ((!this.socket.isOpen()) && (this.readBuffer.isEmpty()) && (!this.remoteEof)) {
			return false;
		}
		return true;
	}

	public boolean isWritable() {
		return this.socket.isConnected();
	}

	public void setPosition(final long position) {
		this.socket.setTimeout(position);
	}

	/**
	 * Sends at most one empty packet with the last flag set, as the end-of-stream marker.
	 */
	public void close() {
		if (this.outputClosed) {
			return;
		}
		this.outputClosed = true;
		this.socket.register(new DataPacket(false, new byte[0], 0, 0, true));
	}

	/**
	 * Copies from readBuffer and then pulls further packets until length bytes are read, end of
	 * stream is seen or no packet is waiting. For example, asking for 100 with 30 buffered and a
	 * 200-byte packet waiting returns 100. Returns -1 only when nothing was copied and end of
	 * stream was seen, and 0 when no data is ready.
	 */
	public int readBuffer(final prirono.util.OctoBuffer target, final int length) {
		int i = 0;
		for (;;) {
			if ((!this.readBuffer.isEmpty()) && (i < length)) {
				i += target.peekTo(this.readBuffer, length - i);
			}
			if ((i == length) || (this.remoteEof)) {
				break;
			}
			final DataPacket packet = this.socket.getKey();
			if (packet == null) {
				break;
			}
			packet.trim();
			this.readBuffer = new prirono.util.OctoBuffer(packet.payload);
			this.remoteEof = packet.lastFlag;
		}
		if (i > 0) {
			return i;
		}
		if (this.remoteEof) {
			return -1;
		}
		return 0;
	}

	public int available() {
		return this.socket.getState();
	}

	public void reset() {
		this.socket.reset();
	}

	public static PacketProtocol wrap(final SocketCreator context) {
		return new PacketFactoryAdapter(context);
	}

	public void flush() {
		this.socket.finish();
	}

	public boolean isOpen() {
		return this.socket.isBlocking();
	}

	/**
	 * For option 16, value must be an int[], and the buffered byte count is added to value[0]
	 * before every option is passed on to attach.
	 */
	public Object setOption(final int option, final Object value) {
		switch (option) {
			case 16:
				if (this.readBuffer != null) {
					((int[]) value)[0] += this.readBuffer.digestLength();
				}
				break;
		}
		return this.socket.attach(option, value);
	}

	public int getState() {
		return this.maxSegment;
	}

	public void shutdown() {
		this.socket.close();
	}

	public void setListener(final PacketListener listener) {
		this.socket.setSender(listener);
	}

	/**
	 * The second argument is ignored.
	 */
	TcpCoreStream(final Selectable socket, final TcpCoreStream unused) {
		this(socket);
	}
}

package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * A forwarding channel that coalesces small writes into larger chunks.
 *
 */
public final class BufferedWriteSocket extends ForwardingChannel implements StreamLink, prirono.syncexec2.ParentComponent
{
	/**
	 * Chunk size; buffers are always allocated at this size, and no write keeps more than this
	 * many bytes of its own past the first pass.
	 */
	private final int bufferSize;
	private final int flushThreshold;
	private byte[] buffer;
	private int bufferedCount;
	/**
	 * -1 means nothing is waiting on the delegate. Any value >= 0 means the buffer is being
	 * drained by release() from this offset, and new writes are refused until it is done.
	 */
	private int writeOffset = -1;
	private boolean finRequested;
	private StreamLink writeHandler;
	private boolean written;
	private final prirono.syncexec2.ScheduledAction flushTask = new WriteBufferTask(this,
			this, 2);

	/**
	 * Constructs a buffering writer with a given buffer size for the socket
	 */
	public BufferedWriteSocket(ConnectionContext2 socket, int bufferSize)
	{
		super(socket);
		this.bufferSize = bufferSize;
		// Flush point: large buffers flush within 20 bytes of full, small ones at three quarters.
		// Example: 1000 gives max(980, 750) = 980; 40 gives max(20, 30) = 30.
		flushThreshold = Math.max(bufferSize - 20, (bufferSize + 1) * 3 / 4);
	}

	public final prirono.util.TextAppender describeState(
			prirono.util.TextAppender appender)
	{
		if (writeOffset >= 0)
			appender.appendText(" written ").appendInt(writeOffset)
					.appendText(" of");
		if (bufferedCount != 0)
			appender.appendText(" ").appendInt(bufferedCount)
					.appendText(" buffered bytes");
		if (buffer == null)
			appender.appendText("; no current buffer");
		if (finRequested)
			appender.appendText("; has FIN");
		if (flushTask.isScheduled())
			appender.appendText("; flush scheduled");
		if (writeHandler != null)
			appender.appendText("; write handler = ").appendObject(writeHandler);
		return appender;
	}

	/**
	 * Always true here; the write paths return 0 when this is false.
	 */
	protected boolean canWrite()
	{
		return true;
	}

	@Override
	public final void addListener(StreamLink handler)
	{
		if (isShutdown())
			return;
		if (writeHandler != null && writeHandler != handler)
			Log.log(writeHandler
					+ " already interested in writing " + this
					+ ". Discards in favor of " + handler, 5, "WBuffer");
		writeHandler = handler;
		updateFlushSchedule();
	}

	@Override
	public final void removeListener(StreamLink handler)
	{
		// A null handler clears unconditionally; any other handler must match the current one, or
		// the call is only logged.
		if (handler == null || writeHandler == handler || writeHandler == null)
		{
			written = true;
			writeHandler = null;
		}
		else
			Log.log(new StringBuilder("Attempt to unset write handler ")
					.append(handler).append(", but current handler is ")
					.append(writeHandler).toString(), 5, "WBuffer");
	}

	@Override
	public final int readBufferLimited(prirono.util.DataReader reader, int length)
	{
		int count = tryWrite(reader, length);
		if (isShutdown())
			removeListener((StreamLink) null);
		return count;
	}

	/**
	 * Same as write, only uses a DataReader instead of a byte array.
	 *
	 * @param reader
	 *            the data source
	 * @param length
	 *            the amount to write
	 * @return the number of bytes that were actually written (and consumed), or
	 *         0 if nothing could be written
	 */
	private int tryWrite(prirono.util.DataReader reader, int length)
	{
		// Never reads past what the reader holds.
		if (length > reader.remaining())
			length = reader.remaining();
		if ((length <= 0) || !canWrite())
			return 0;
		written = true;
		// Returning 0 tells the caller to wait; the delegate calls release() while a drain is
		// pending.
		if (writeOffset >= 0 || isShutdown())
			return 0; // Underlying socket is not ready to be written.
		int count = 0;
		if (bufferedCount != 0)
		{ // There is already backed up data in the buffer
			int cap = bufferSize - bufferedCount;
			if (length <= cap)
			{
				// Fits in buffer
				int a = reader.read(buffer, bufferedCount, length);
				bufferedCount += a;
				return a;
			}
			// An under-filled buffer is topped up first, so the flush below sends a fuller chunk.
			// A buffer already past the threshold is flushed as is.
			if (bufferedCount < flushThreshold)
			{
				// It was well sized request that only didn't fit because of
				// carryover bytes from before
				count = reader.read(buffer, bufferedCount, cap);
				length -= count;
				bufferedCount += count;
			}
			// If the delegate did not take everything, only the bytes already consumed are
			// reported; the rest stays with the caller.
			if (!flushBuffer(false))
				return count;
		}
		// Push big requests directly to socket
		if (length >= flushThreshold)
		{
			int a = delegate.readBufferLimited(reader, length);
			length -= a;
			count += a;
			// At least a full buffer is still left. One buffer's worth is taken and reported as
			// written, and release() drains it later. Anything beyond that stays in the reader.
			if (length >= bufferSize)
			{
				buffer = new byte[bufferSize];
				bufferedCount = reader.fill(buffer);
				writeOffset = 0;
				count += bufferedCount;
				delegate.addListener(this);
				return count;
			}
		}
		// Make small requests buffered
		if (length > 0)
		{
			buffer = new byte[bufferSize];
			int a = reader.read(buffer, 0, length);
			bufferedCount = a;
			count += a;
			// A lone short buffer waits for the scheduled flush task rather than being written
			// now.
			updateFlushSchedule();
		}
		return count;
	}

	@Override
	public final int readBytes(byte[] src, int off, int len)
	{
		int count = bufferWrite(src, off, len);
		if (isShutdown())
			removeListener((StreamLink) null);
		// Sanity check
		if (count > len)
			Assert.checkSoft(false, new StringBuilder("Write ").append(off).append("+")
					.append(len).append(" about to return ").append(count)
					.toString());
		return count;
	}

	/**
	 * Writes a buffer to the socket, or saves it in the internal buffer,
	 * depending on how big the caller thinks the write should be. Most calls
	 * will be small.
	 *
	 * @param src
	 *            the source data array
	 * @param off
	 *            the offset of the data being written
	 * @return the number of bytes successfully written
	 */
	private int bufferWrite(byte[] src, int off, int len)
	{
		if (len <= 0 || !canWrite())
			return 0;
		written = true;
		if (writeOffset >= 0 || isShutdown())
			return 0; // Underlying socket is not ready to be written.
		int count = 0;
		// Same steps as tryWrite, on an array instead of a reader.
		if (bufferedCount != 0)
		{ // There is already backed up data in the buffer
			int cap = bufferSize - bufferedCount;
			if (len <= cap)
			{
				// Fits in buffer
				System.arraycopy(src, off, buffer, bufferedCount, len);
				bufferedCount += len;
				return len;
			}
			if (bufferedCount < flushThreshold)
			{
				// It was well sized request that only didn't fit because of
				// carryover bytes from before
				System.arraycopy(src, off, buffer, bufferedCount, cap);
				off += cap;
				len -= cap;
				bufferedCount += cap;
				count += cap;
			}
			if (!flushBuffer(false))
				return count;
		}
		// Push big requests directly to socket
		if (len >= flushThreshold)
		{
			int a = delegate.readBytes(src, off, len);
			off += a;
			len -= a;
			count += a;
			if (len >= bufferSize)
			{
				// One buffer's worth is copied and reported as written, and release() drains it
				// later. Anything beyond that stays with the caller.
				buffer = new byte[bufferSize];
				System.arraycopy(src, off, buffer, 0, bufferSize);
				writeOffset = 0;
				bufferedCount = bufferSize;
				count += bufferSize;
				delegate.addListener(this);
				return count;
			}
		}
		// Make small requests buffered
		if (len > 0)
		{
			buffer = new byte[bufferSize];
			System.arraycopy(src, off, buffer, 0, len);
			bufferedCount = len;
			count += len;
			updateFlushSchedule();
		}
		return count;
	}

	@Override
	public final void closeOutput()
	{
		// The handler is cleared first so a short buffer can be flushed here without tripping the
		// check in flushBuffer. If the flush does not complete, the FIN waits until release() has
		// drained the buffer.
		writeHandler = null;
		if (flushBuffer(false))
		{
			delegate.closeOutput();
		}
		else
			finRequested = true;
	}

	/**
	 * Updates the scheduled flush-task as appropriate after a change in buffer
	 * state.
	 */
	private void updateFlushSchedule()
	{
		// A flush is scheduled only while no drain is pending and there is buffered data or a
		// waiting handler.
		flushTask.setScheduled(writeOffset < 0
				&& (bufferedCount != 0 || writeHandler != null));
	}

	/**
	 * Flushes the current write buffer if such exists.
	 *
	 * @return true if nothing is left buffered
	 */
	private boolean flushBuffer(boolean synchTime)
	{
		if (bufferedCount == 0)
			return true;
		// A drain is already pending; release() owns the buffer until it finishes.
		if (writeOffset >= 0)
			return false;
		// With a handler set, short buffers are expected to wait for the scheduled flush. The
		// synchTime path, used by control code 11, skips this check.
		if (bufferedCount < flushThreshold && writeHandler != null
				&& !synchTime)
		{
			// Illegal
			Assert.checkSoft(false,
					"Flushing short buffer on WBufferedSocket with write handler set");
		}
		int count = delegate.readBytes(buffer, 0, bufferedCount);
		if (count == bufferedCount)
		{
			bufferedCount = 0;
			buffer = null;
			return true;
		}
		bufferedCount -= count;
		// The unsent tail starts at offset count, which is where release() resumes.
		writeOffset = count;
		delegate.addListener(this);
		return false;
	}

	/**
	 * Write callback from the delegate. Each call sends more of the pending tail, and once the
	 * tail is empty it sends any deferred FIN.
	 */
	public final void release()
	{
		// Check for illegal calls
		if (bufferedCount <= 0)
			Assert.checkSoft(false, describeState(
					new prirono.util.CharArrayBuilder(
							new StringBuilder("writeCallback called on ")
									.append(this).toString())).toString());
		int count = delegate.readBytes(buffer, writeOffset, bufferedCount);
		// If the delegate is no longer alive, the remaining bytes are dropped by the reset below.
		if (!isShutdown())
		{
			writeOffset += count;
			bufferedCount -= count;
			if (bufferedCount > 0)
				return;
			if (finRequested)
			{
				delegate.closeOutput();
				writeOffset = Integer.MAX_VALUE;
			}
		}
		resetBuffer();
	}

	/**
	 * Worker routine to clear this write buffer. Does not reset writeHandler.
	 *
	 */
	private void resetBuffer()
	{
		writeOffset = -1;
		bufferedCount = 0;
		buffer = null;
		delegate.removeListener(this);
		updateFlushSchedule();
	}

	@Override
	public final void stopWith(prirono.syncexec2.Signal reason)
	{
		// Push out what is still buffered before stopping the underlying
		// socket
		if (!isShutdown() && bufferedCount != 0)
		{
			if (finRequested)
				Log.log(new StringBuilder(
						"DATA LOSS IMMINENT!\nStop called on ").append(this)
						.append(" after writeFinEx(), but ").append("with ")
						.append(bufferedCount)
						.append(" bytes of witten data still buffered.")
						.toString(), 138, "WBuffer");
			// Makes release() send from the start of the buffer when no drain was pending.
			if (writeOffset < 0)
				writeOffset = 0;
			release();
			resetBuffer();
		}
		delegate.stopWith(reason);
	}

	@Override
	public Object control(int what, Object importance)
	{
		// Control code 11 forces out whatever is buffered, however short, before the request is
		// forwarded.
		if (what == 11)
			flushBuffer(true);
		return delegate.control(what, importance);
	}

	@Override
	public final boolean moveTo(SyncTSComponent newControl,
			prirono.util.OctoBuffer attachments, PacketHandler cont)
	{
		if (writeHandler != null)
			Assert.checkSoft(false, new StringBuilder("Attempt to move ").append(this)
					.append(" with active write handler ").append(writeHandler)
					.toString());
		writeHandler = null;
		if (isShutdown())
			return false;
		delegate.removeListener(this);
		// A non-negative offset makes writes return 0 while the socket is being moved.
		if (writeOffset < 0)
			writeOffset = 0;
		return delegate.moveTo(newControl, attachments, new ConnectionLimiter(
				this, cont));
	}

	@Override
	public final boolean isOpen()
	{
		// Reports closed as soon as a FIN is requested, even if buffered bytes are still going
		// out.
		return !finRequested && delegate.isOpen();
	}

	@Override
	public final String toString()
	{
		return delegate + " (WBuffered)";
	}
	static int getWriteOffset(BufferedWriteSocket socket)
	{
		return socket.writeOffset;
	}

	static StreamLink getWriteHandler(BufferedWriteSocket socket)
	{
		return socket.writeHandler;
	}

	static void setWriteHandlerOf(BufferedWriteSocket socket, StreamLink handler)
	{
		socket.writeHandler = handler;
	}

	static boolean isWritten(BufferedWriteSocket socket)
	{
		return socket.written;
	}

	static void setWritten(BufferedWriteSocket socket, boolean written)
	{
		socket.written = written;
	}

	static void triggerFlushSchedule(BufferedWriteSocket socket)
	{
		socket.updateFlushSchedule();
	}

	static boolean flushBufferFor(BufferedWriteSocket socket, boolean synchTime)
	{
		return socket.flushBuffer(synchTime);
	}
}

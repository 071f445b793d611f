package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A stream connection (a TCP socket or a stream built on one) as its users see it: reading and
 * writing bytes, read and write interests, state, options and closing. Writing takes bytes from a
 * reader (the readBuffer, readBufferLimited and readBytes of DataChannel); reading appends to a
 * buffer (the read of ByteStream) and gives -1 once the stream is closed.
 */
public interface ConnectionContext2 extends DataChannel, ByteStream {

	// ---- the component and the addresses

	/**
	 * The component the connection runs on; the same as getComponent.
	 */
	SyncTSComponent getExecutor();

	/**
	 * The address of the remote end.
	 */
	ComponentMapper getParentContext();

	/**
	 * The address of the local end.
	 */
	ComponentMapper getRoot();

	/**
	 * The key the remote end is known by, for dispatching on it.
	 */
	Object getKey();

	// ---- reading and writing

	/**
	 * Writes bytes taken from the reader; the same as readBuffer.
	 *
	 * @return the number of bytes written
	 */
	int write(DataReader data);

	/**
	 * Reads what is there, at most 100000 bytes, appending them to the buffer.
	 *
	 * @return the number of bytes read, or -1 once the stream is closed
	 */
	int readInto(OctoBuffer buffer);

	/**
	 * Reads at most maxBytes bytes, appending them to the buffer; the same as read.
	 */
	int writeInto(OctoBuffer buffer, int maxBytes);

	/**
	 * The largest number of bytes one write takes; the same as available.
	 */
	int maxWriteSize();

	// ---- interests

	/**
	 * Sets the handler run when there is data to read.
	 */
	void setReadHandler(Cancellable handler);

	/**
	 * Removes the read handler if it is the given one; null removes any.
	 */
	void unsetReadHandler(Cancellable handler);

	/**
	 * Sets the handler of data to read; the same as setReadHandler.
	 */
	void setReader(Cancellable handler);

	/**
	 * Stops running the handler on data to read until resumeReading.
	 */
	void pauseReading(Cancellable handler);

	void resumeReading(Cancellable handler);

	/**
	 * Stops running the handler when the connection takes data until resumeWriting.
	 */
	void pauseWriting(StreamLink handler);

	void resumeWriting(StreamLink handler);

	void addReadListener(ReadListener listener);

	void removeReadListener(ReadListener listener);

	/**
	 * Sets the listener told when the connection takes data to write.
	 */
	void addWriteListener(WriteListener listener);

	void removeWriteListener(WriteListener listener);

	// ---- state

	boolean isOpen();

	boolean isConnected();

	boolean isClosed();

	boolean isFailed();

	/**
	 * The same as isFailed.
	 */
	boolean hasFailed();

	/**
	 * Runs the task once the connection has completed.
	 */
	void addCompletionHandler(Runnable task);

	/**
	 * Runs the task when the connection is finalized.
	 */
	void addFinalizer(Runnable task);

	/**
	 * Moves the connection onto a component, as its child.
	 */
	void attach(SyncTSComponent component);

	/**
	 * Moves the connection onto another component and hands it, with the bytes already read, to
	 * the handler there.
	 *
	 * @return false if the connection cannot move; it is then closed
	 */
	boolean moveTo(SyncTSComponent component, OctoBuffer data, PacketHandler handler);

	/**
	 * @return true if moveTo may succeed
	 */
	boolean canMove();

	// ---- options

	/**
	 * Sets an option of the connection (e.g. 2: a reader of its own).
	 *
	 * @return the option's result, or null
	 */
	Object setOption(int option, Object value);

	/**
	 * The same as setOption.
	 */
	void setAttribute(int option, Object value);

	/**
	 * Runs a control command of the socket; the same as setOption.
	 *
	 * @return the command's result
	 */
	Object control(int command, Object argument);

	/**
	 * The same as control.
	 */
	Object invoke(int command, Object argument);

	// ---- closing

	/**
	 * Flushes the output and closes the connection.
	 */
	void close();

	/**
	 * Closes the connection with the result.
	 */
	void closeWith(CompletionResult result);

	/**
	 * Closes the connection at once, for the reason given.
	 */
	void abort(CompletionResult reason);
}

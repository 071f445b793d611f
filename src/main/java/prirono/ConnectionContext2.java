package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A stream connection (a TCP socket or a stream built on one) as its users see it: reading and
 * writing bytes, read and write interests, state, options and closing. Writing takes bytes from a
 * reader; reading appends to a buffer and gives -1 once the stream is closed.
 */
public interface ConnectionContext2 extends DataChannel {

	// ---- the component and the addresses

	/**
	 * The component the connection runs on.
	 */
	SyncTSComponent getComponent();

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

	/**
	 * The stream the connection runs on; the connection itself when it is a plain socket.
	 */
	ConnectionContext2 getStream();

	// ---- reading and writing

	/**
	 * Writes bytes taken from the reader.
	 *
	 * @return the number of bytes written
	 */
	int write(DataReader data);

	/**
	 * Reads at most maxBytes bytes, appending them to the buffer.
	 *
	 * @return the number of bytes read, or -1 once the stream is closed
	 */
	int read(OctoBuffer buffer, int maxBytes);

	/**
	 * Reads what is there, appending it to the buffer.
	 *
	 * @return the number of bytes read, or -1 once the stream is closed
	 */
	int readInto(OctoBuffer buffer);

	/**
	 * Reads at most maxBytes bytes, appending them to the buffer; the same as read.
	 */
	int writeInto(OctoBuffer buffer, int maxBytes);

	/**
	 * The largest number of bytes one write takes.
	 */
	int maxWriteSize();

	// ---- interests

	/**
	 * Sets the handler run when there is data to read.
	 */
	void setReadHandler(Cancellable handler);

	void unsetReadHandler(Cancellable handler);

	/**
	 * Sets the handler of data to read; the same as setReadHandler.
	 */
	void setReader(Cancellable handler);

	void pauseReading(Cancellable handler);

	void resumeReading(Cancellable handler);

	void pauseWriting(StreamLink handler);

	void resumeWriting(StreamLink handler);

	void addReadListener(ReadListener listener);

	void removeReadListener(ReadListener listener);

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

	// ---- options

	/**
	 * Sets an option of the connection (e.g. 2: a reader of its own).
	 */
	void setOption(int option, Object value);

	/**
	 * The same as setOption.
	 */
	void setAttribute(int option, Object value);

	/**
	 * Runs a control command of the socket.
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

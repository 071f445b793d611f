package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A stream of bytes to read from, with listeners run when there is something to read.
 */
public interface ByteStream extends prirono.syncexec2.ChildCompletable {

	/**
	 * The component the stream runs on.
	 */
	SyncTSComponent getComponent();

	/**
	 * Reads at most maxBytes bytes, appending them to the buffer.
	 *
	 * @return the number of bytes read, or -1 once the stream has ended
	 */
	int read(OctoBuffer buffer, int maxBytes);

	/**
	 * The same as read.
	 */
	int readBufferLimited(OctoBuffer buffer, int maxBytes);

	/**
	 * @return true if a read handler is set
	 */
	boolean hasReadHandler();

	/**
	 * Sets the handler run when there is something to read.
	 */
	void addListener(Cancellable listener);

	/**
	 * Removes the handler if it is the given one; null removes any.
	 */
	void removeListener(Cancellable listener);

	/**
	 * The same as addListener.
	 */
	void addReadListener(Cancellable listener);

	/**
	 * The same as removeListener.
	 */
	void removeReadListener(Cancellable listener);

	/**
	 * The same as removeListener.
	 */
	void unsetReadable(Cancellable listener);
}

package prirono;

import prirono.syncexec2.ChildCompletable;

/**
 * A handle listening at an address for a socket system: it can be bound to receivers, is told
 * what to run when it is ready or closes, and can be closed.
 */
public interface ConnectionHandle extends ChildCompletable, StreamHandle {

	/**
	 * Runs the task when the handle closes.
	 */
	void addCloseListener(Runnable task);

	/**
	 * Runs the task when the handle is ready to take connections.
	 */
	void setReadyHandler(Runnable task);

	/**
	 * Sets the receiver of the sockets the handle accepts.
	 */
	void setReceiver(ResultListener receiver);

	/**
	 * Sets the receiver of the datagrams the handle gets.
	 */
	void bind(Binder binder);

	boolean isActive();

	boolean isComplete();

	boolean isOpen();

	boolean isClosed();

	void close();
}

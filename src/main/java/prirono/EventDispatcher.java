package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * The event side of a packet socket: who receives its packets, what runs when it is ready or
 * closes, its failures, and the component its work runs on.
 */
public interface EventDispatcher {

	/**
	 * Sets the receiver of the socket's packets.
	 */
	void setListener(SocketListener2 listener);

	/**
	 * Removes the receiver if it is the given one.
	 */
	void removeListener(SocketListener2 listener);

	/**
	 * Sets the task run once the socket is ready to be used.
	 */
	void setHandler(Runnable handler);

	/**
	 * Registers a task run when the socket closes.
	 */
	void register(Runnable onClose);

	/**
	 * Closes the socket as failed, for the reason given.
	 */
	void fail(String reason);

	/**
	 * Reports an error of the peer and closes the socket; the same as fail.
	 */
	void error(String reason);

	/**
	 * The component the socket's work runs on.
	 */
	SyncTSComponent scheduler();
}

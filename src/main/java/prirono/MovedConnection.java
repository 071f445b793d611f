package prirono;

import prirono.collections.util.InsertionOrderSet;

/**
 * A stream connection that can be taken over by a MovedConnectionHandler: the handler listens
 * to it for the packets that arrive, hooks into its closing, is run when it becomes ready and
 * tells it when the handler opens, closes or has data for it.
 */
public interface MovedConnection extends StreamConnection {

	/**
	 * Makes the listener receive the packets that arrive on the connection.
	 */
	void addListener(SocketListener2 listener);

	/**
	 * The runnables run when the connection closes; runnables are added and removed directly.
	 */
	InsertionOrderSet getCloseHooks();

	/**
	 * Runs the task once the connection is ready, at once if it already is.
	 */
	void runWhenReady(Runnable task);

	/**
	 * The handler has data for the connection, or was released.
	 */
	void signal(MovedConnectionHandler handler);

	/**
	 * The handler is open: data it is offered is passed on at once.
	 */
	void onOpen(MovedConnectionHandler handler);

	/**
	 * The handler is closed.
	 */
	void onClose(MovedConnectionHandler handler);
}

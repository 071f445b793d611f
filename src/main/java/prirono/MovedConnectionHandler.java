package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.util.OctoBuffer;
import prirono.util.DataBlock;

/**
 * Takes over an established connection.
 */
public final class MovedConnectionHandler extends Waitable implements SocketListener2 {
	
	// Immutables
	
	/** The connection this handler was created for */
	final MovedConnection connection;
	
	/** The description to use */
	final String description;
	
	/** The local port of the connection */
	final int localPort;
	
	/** The extra port of the connection */
	final int extraPort;
	
	/** Handler which is marked released when this object is released */
	final ComponentTask2 handler;
	
	/** The read task, marked released when this object is released */
	final ReadTask closer;
	
	/** Task handed to the connection on construction */
	private final Runnable cleanupRunnable;
	
	/** The data offered to this handler */
	final PendingQueue pendingQueue;
	
	// State
	
	/** The value of ready when data was last offered */
	boolean open;
	
	/** True iff this object is closed */
	boolean closed;
	
	/** True iff the stream has finished */
	boolean finished;
	
	/** The current socket */
	PipeComponent peer;
	
	/** The current stream status */
	CompletionResult stream;
	
	/** Runnable registered with the connection and removed on release */
	final Runnable releaseRunnable;
	
	/** The remote address of this connection */
	String address;
	
	/** The pending requests */
	final PendingWrites requestQueue;
	
	/** The pending responses */
	final PendingWrites responseQueue;
	
	/** The current number of retries; -1 initially */
	int retryCount;
	
	/** True iff offered data can be handed directly to the peer */
	boolean ready;
	
	/**
	 * Creates a new handler for the stated connection.
	 * @param connection the connection
	 */
	MovedConnectionHandler(final MovedConnection connection) {
		// -1 marks that no retry has happened yet.
		this.retryCount = -1;
		this.closed = false;
		this.finished = false;
		// Both flags start true, so data offered before any state change is handed straight to the
		// peer.
		this.open = true;
		this.ready = true;
		this.connection = connection;
		this.requestQueue = new PendingWrites();
		this.responseQueue = new PendingWrites();
		this.pendingQueue = new PendingQueue();
		this.cleanupRunnable = new ComponentInitTask(this);
		this.localPort = connection.getLocalPort();
		this.extraPort = connection.getExtraPort();
		// The listener is registered before the close hook and ready task, so this handler already
		// receives events when they run.
		connection.addListener(this);
		// This runnable is kept in a field because release() must remove the same instance from
		// the close hooks.
		this.releaseRunnable = new CloseHook(this);
		this.connection.getCloseHooks().add(
				this.releaseRunnable);
		connection.runWhenReady(this.cleanupRunnable);
		this.description = "moved " + connection.toString();
		this.handler = new ConnectionStateHandler(this);
		this.closer = new ReadTask(this);
	}

	/**
	 * Queues the stated data. If ready, the peer is woken up; otherwise the connection is signalled.
	 * @param data the data
	 * @param withBadge the badge flag passed on with the data
	 * @param block the buffer passed on with the data
	 * @return always false
	 */
	public boolean onPacket(final DataBlock data, final boolean withBadge, final OctoBuffer block) {
		// The queue and flags are changed under the lock, but the connection is signalled outside
		// it, so the connection's work does not run while this handler is locked.
		synchronized (this) {
			this.pendingQueue.add(data, withBadge, block);
			// open records the ready value seen at this offer; the signal below relies on that
			// copy rather than reading ready again outside the lock.
			this.open = this.ready;
			if (this.ready && this.peer != null) {
				this.peer.sender.wakeUp();
			}
		}
		if (!this.open) {
			this.connection.signal(this);
		}
		// The result is always false whatever the state.
		return false;
	}
	
	/**
	 * Detaches this handler from the connection.
	 */
	private void release() {
		this.connection.getCloseHooks().remove(this.releaseRunnable);
		this.connection.signal(this);
		this.connection.removeBufferSource(this.closer);
		this.handler.released = true;
		this.closer.released = true;
	}

	static void release(final MovedConnectionHandler handler) {
		handler.release();
	}

	/**
	 * Releases the handler when its connection closes.
	 */
	static final class CloseHook implements Runnable {
		private final MovedConnectionHandler handler;

		CloseHook(final MovedConnectionHandler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.release();
		}
	}
}

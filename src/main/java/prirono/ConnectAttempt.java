package prirono;

import prirono.syncexec2.ShutdownTarget;
import prirono.util.OctoBuffer;

/**
 * A connect to a service of an intercom peer: it waits for the peer session to have a
 * multiplexer, then opens the connection for the service on it.
 */
public abstract class ConnectAttempt extends ErrorResult {

	/**
	 * The service connected to.
	 */
	final int method;

	/**
	 * Data to send first, or null.
	 */
	final OctoBuffer buffer;

	private IntercomMultiplexer mux = null;

	protected ConnectAttempt(SocketSystem system, AbstractPacketFactory target, int method, OctoBuffer buffer) {
		super(system, target);
		this.method = method;
		this.buffer = buffer;
	}

	/**
	 * Gets the peer session to connect through, or null if there is none.
	 */
	protected abstract PeerSession selectPeer();

	/**
	 * Starts the attempt: it waits for a multiplexer of the selected peer.
	 */
	public final void start3() {
		PeerSession peer = selectPeer();
		if (peer == null) {
			fail(40027);
			return;
		}
		peer.addListener(this);
	}

	/**
	 * The peer session has a multiplexer.
	 */
	void onResult(IntercomMultiplexer multiplexer) {
		if (isShutdown()) return;
		this.mux = multiplexer;
		finish(prirono.syncexec2.Signal.OK);
	}

	/**
	 * The peer session could not get a multiplexer.
	 */
	void onFailure(ShutdownTarget operation, String phase) {
		failFrom(operation, phase);
	}

	/**
	 * The multiplexer the connection runs on, or null.
	 */
	final IntercomMultiplexer getMultiplexer() {
		return mux;
	}
}

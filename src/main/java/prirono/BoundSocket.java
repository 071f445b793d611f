package prirono;

import prirono.collections.util.HashMap;

/**
 * The local intercom identity of a node: its id, the port it is bound on, and the dispatch
 * listeners of its peers by their identity.
 */
public final class BoundSocket implements LocalIdentity {

	/**
	 * The id of the local node.
	 */
	public final String localId;

	/**
	 * The port; one outside 0..65535 means no fixed port.
	 */
	public final int port;

	private final HashMap listeners = new HashMap();

	public BoundSocket(String localId, int port) {
		this.localId = localId;
		this.port = port;
	}

	public void put(Object identity, DispatchListener listener) {
		synchronized (listeners) {
			listeners.put(identity, listener);
		}
	}

	public String toString() {
		return "intercom " + localId + (port >= 0 && port <= 65535 ? ":" + port : "");
	}
}

package prirono;

/**
 * The local end of intercom: it knows the dispatch listeners by the identity of their peers.
 */
public interface LocalIdentity {

	/**
	 * Registers the listener for a peer identity, replacing an earlier one.
	 */
	void put(Object identity, DispatchListener listener);
}

package prirono;

/**
 * Receives an int value, e.g. a port reported by a peer.
 */
public interface IntHandler {

	void handle(int value);
}

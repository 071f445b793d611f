package prirono;

/**
 * Receives the datagrams that arrive on a datagram socket.
 */
public interface Binder {

	void onResult(ReceivedDatagram datagram);
}

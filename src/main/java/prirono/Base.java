package prirono;

/**
 * A connected packet socket as a connect result hands it out: it knows the address it was made for.
 */
public interface Base {

	/**
	 * The packet address the socket was made for.
	 */
	AbstractPacketFactory getAddress();
}

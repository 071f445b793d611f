package prirono;

/**
 * A packet of a packet protocol, as its codecs and listeners pass it around.
 */
public abstract class BaseItem {

	/**
	 * @return true if the packet opens a connection
	 */
	public abstract boolean isValid();

	/**
	 * The address a read packet came from; null for a packet made here.
	 */
	HostPort2 head;

	/**
	 * The address a read packet arrived at; null for a packet made here.
	 */
	HostPort2 tail;

	/**
	 * @param printAll true to include the payload bytes
	 * @return the packet as text for the log
	 */
	public abstract String describe(boolean printAll);
}

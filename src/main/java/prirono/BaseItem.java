package prirono;

/**
 * A packet of a packet protocol, as its codecs and listeners pass it around.
 */
public abstract class BaseItem {

	/**
	 * @return true if the packet opens a connection
	 */
	public abstract boolean isValid();
}

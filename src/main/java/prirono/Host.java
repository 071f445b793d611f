package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * A datagram address a socket system can listen on and connect to.
 */
public abstract class Host extends AbstractMessage {

	protected Host(MapCollection properties) {
		super(properties);
	}

	/**
	 * @return true if this address stands for the same endpoint as the other, seen from the system
	 */
	protected abstract boolean isEquivalent(SocketSystem system, Host address);

	protected final boolean isEquivalent(SocketSystem system, AbstractMessage address) {
		return (address instanceof Host) && isEquivalent(system, (Host) address);
	}

	public abstract Host rebase(TransformContext context);

	/**
	 * @return true if some part of the address (e.g. the port) is left open
	 */
	public abstract boolean isWildcard();

	/**
	 * The bytes of framing a datagram to this address carries.
	 */
	public abstract int overhead();

	/**
	 * @return true if the other is the same address
	 */
	public abstract boolean sameAddress(Object other);

	/**
	 * The address this one wraps, or this one.
	 */
	public abstract ConfigNode unwrap();

	protected abstract XmlNode toXmlNode(HashMap attributes);

	/**
	 * Gets this address in the given context.
	 */
	public Host withProperties(TransformContext context) {
		return rebase(context);
	}

	/**
	 * Opens a connection to this address through the setup's socket system.
	 */
	public PendingConnection connect(SocketSystem setup, ConnectOptions options) {
		return setup.open(this);
	}

	/**
	 * The XML form of the address is the one toXmlNode makes from the attributes.
	 */
	protected final XmlNode fromMap(HashMap map) {
		return toXmlNode(map);
	}
}

package prirono;

import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * Where the sockets of a socket system bind locally: the "bindaddr" attribute of its configuration,
 * any address when it is not given.
 */
public final class BindConfig {

	/**
	 * The local address sockets bind to.
	 */
	public final Address bindAddress;

	public BindConfig() {
		this.bindAddress = Address.ANY_ADDRESS;
	}

	public BindConfig(XmlNodeBase config) throws ContextException {
		String text = config.resolveEntityOrDefault("bindaddr", null);
		this.bindAddress = text == null ? Address.ANY_ADDRESS : new Address(text);
	}
}

package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * Reads the NAT definition from XML
 *
 */
final public class NatConfig {
	
	/**
	 * Translates a global HostPort2 to a local HostPort2.
	 * 
	 */
	final public HostPort2 translate(HostPort2 global) {
		// Without a natconfig element, every value passes through unchanged.
		if (overrides == null) return global;
		// try first an exact mapping, then fall back to mapping by address
		Object specific = overrides.get(global);
		if (specific instanceof HostPort2) return (HostPort2) specific;
		if (specific instanceof Address) return new HostPort2((Address) specific,global.getPort());
		// When there is no exact HostPort2 key, an address key maps the host and keeps the
		// original port. For example, A to B turns A:8000 into B:8000.
		Object a = overrides.get(global.getAddress());
		if (a instanceof HostPort2) return (HostPort2) a;
		if (a instanceof Address) return new HostPort2((Address) a,global.getPort());
		return global;
	}
	/**
	 * Translates an address through the configured mapping; unmapped addresses are
	 * returned unchanged.
	 */
	final public Address translateLocal(Address local) {
		if (overrides == null) return local;
		Object a = overrides.get(local);
		if (a instanceof HostPort2) return ((HostPort2) a).getAddress();
		if (a instanceof Address) return (Address) a;
		return local;
	}
	/**
	 * This small routine parses an Endpoint and falls back to an Address if that
	 * fails.
	 */
	final private Object parseEndpoint(String from) throws ContextException {
		try {
			return new HostPort2(from);
		} catch (ContextException e) {
			// an incomplete address was probably read
			return new Address(from);
		}
	}
	/**
	 * Parses the configuration from an XML document.
	 */
	public NatConfig(XmlNodeBase rootConfig) throws ContextException {
		XmlNodeBase root = rootConfig.findChild("natconfig",null);
		if (root == null) {
			overrides = null;
		} else {
			overrides = new HashMap();
			IIterator nodes = root.getChildren().iterator();
			while (nodes.hasNext()) {
				XmlNodeBase node = (XmlNodeBase)nodes.next();
				// Every child of natconfig must be named entry.
				node.checkName("entry");
				try {
					overrides.put(parseEndpoint(node.resolveEntity("global")),
								parseEndpoint(node.resolveEntity("local")));
				} catch (ContextException e) {
					// The failing node is attached to the exception before it is rethrown.
					e.withContext(node);
					throw e;
				}
			}
		}
	}
	/**
	 * Creates an empty NatConfig.
	 */
	public NatConfig() {
		overrides = null;
	}
	/**
	 * Maps global to local addresses. Each key and value is either an Address or a
	 * HostPort2.
	 */
	final private HashMap overrides;
}

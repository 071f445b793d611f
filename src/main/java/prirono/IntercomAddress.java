package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

/**
 * A StreamAddress in the intercom2: namespace, naming a peer by host and
 * port.
 */

public final class IntercomAddress extends StreamAddress {

	/**
	 * Create an address with the given destination.
	 */
	public IntercomAddress(String se_name) throws ContextException {
		// The name is paired with default port 80.
		this(new HostPort(80, se_name));
	}

	public IntercomAddress(HostPort se_name) {
		this(new IntercomAddress2(se_name));
	}

	public IntercomAddress(IntercomAddress2 se_name) {
		super(se_name);
	}

	private IntercomAddress(AbstractPacketFactory ap, MapCollection mm) {
		super(ap, mm);
	}

	public IntercomAddress rebind2(TransformContext cmds) {
		AbstractPacketFactory rebind = cmds.applyTo(socket);
		MapCollection map = cmds.computeMap(this);
		
		// Identity checks: if the transform left both the socket and the property map untouched,
		// the same instance is reused.
		if (rebind == socket && map == properties)
			return this;
		return new IntercomAddress(rebind, map);
	}

	@Override
	public String describe() {
		return "intercom2://"+peerName();
	}

	@Override
	public XmlNode fromMap(HashMap ht) {
		ht.put("peer", peerName());
		ht.put("mode", "stream");
		return new XmlNode("intercom", ht);
	}
	
	@Override
	public void writeXml(ConfigNode parent, XmlNode res) {
		// The compact form copies the flagged attributes and writes the peer as an intercom
		// attribute, but only when both the parent and the socket are compatible; otherwise the
		// base class writes the full element.
		if (parent.isCompatibleWith(this) && isCompatibleWith(socket)) {
			copyFlagged(res.getAttributes2());
			res.setAttribute("intercom", peerName());
		} else {
			super.writeXml(parent, res);
		}
	}

	private String peerName() {
		IntercomAddress2 sp = (IntercomAddress2) socket;
		// The short form is the bare host, used for port 80 with a host free of ':'; any other
		// port, or a host holding a colon, gets the full formatted address.
		if (sp.port != 80 || sp.host.indexOf(':') >= 0)
			return sp.formatAddress();
		return sp.host;
	}

	@Override
	public StreamAddress rebind(TransformContext tm) {
		return rebind2(tm);
	}
}

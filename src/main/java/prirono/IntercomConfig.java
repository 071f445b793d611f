/*
 * Reads peer-link settings from an XML node: the local id, a private key, bind addresses and a map
 * of peer descriptors keyed by id. Without an intercom2 child, and with the no-argument
 * constructor, the key is zero, bind is empty and there are no peers.
 */
package prirono;

import java.math.BigInteger;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

public final class IntercomConfig {
	final String localId;
	final BigInteger privateKey;

	public final AddressSet bind;
	final HashMap peers;
	
	public IntercomConfig() {
		this.localId = "-";
		this.peers = new HashMap();
		this.privateKey = BigInteger.ZERO;
		this.bind = AddressSet.EMPTY;
	}

	public IntercomConfig(XmlNodeBase node) throws ContextException {
		this.peers = new HashMap();
		final XmlNodeBase intercom = node.optionalChild("intercom2", null);
		if(intercom == null) {
			// Without intercom2 the id falls back to "-" through getSuperIdOr; with intercom2,
			// getSuperId is used instead.
			this.localId = SuperIds.getSuperIdOr(node, "-");
			this.privateKey = BigInteger.ZERO;
			this.bind = AddressSet.EMPTY;
			return;
		}
		this.localId = SuperIds.getSuperId(node);
		this.privateKey = OctoSakeKey.parseBigInteger(intercom, "private");
		XmlNodeBase listen = intercom.optionalChild("bind", null);	
		if ((listen == null)) {
			this.bind = AddressSet.EMPTY;
		}
		else {
			this.bind = parseBindNode(listen);
		}
		//Load peers
		for(IIterator peers2 = intercom.childIterator(); peers2.hasNext();) {
			XmlNodeBase child = (XmlNodeBase) peers2.next();
			if((child.getName3()== "peer")) {
				PeerDescriptor desc = new PeerDescriptor(child);
				// The local node's own entry is skipped, and any other id that appears twice
				// aborts loading with a ContextException.
				if(desc.superId.equals(localId)) {
					continue;
				}
				if(peers.containsKey(desc.superId)) {
					throw new ContextException(child,desc.superId+" defined twice");
				}
				peers.put(desc.superId,desc);
			}
		}
	}
	
	private static AddressSet parseBindNode(final XmlNodeBase listen)
			throws ContextException {
		// Parsed addresses receive the default protocol and are then checked as packet addresses,
		// a check that can throw.
		final AddressSet ups = AddressListParser.parseAddresses(listen).withProtocol(AbstractPacketFactory.DEFAULT_PROTOCOL);
		ups.checkPacketAddresses();
		return(ups);
	}
	
	PeerDescriptor getPeer(String superNode) {
		return (PeerDescriptor)peers.get(superNode);
	}

	IntercomAddress2 openSocket() {
		return new IntercomAddress2(localId,88888);
	}
	
	/**
	 * Exposes the same bind parsing for a node supplied by the caller.
	 */
	static AddressSet loadBind(final XmlNodeBase node) throws ContextException {
		return parseBindNode(node);
	}
}

package prirono;

import java.math.BigInteger;

import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * This class describes the information about a single Peer in the config XML file
 */
public final class PeerDescriptor {
	/**
	 * Reads the peer's super id, public key and bind addresses from its config element.
	 */
	PeerDescriptor(XmlNodeBase peer) throws ContextException {
		superId = peer.resolveEntity("superid");
		publicKey = OctoSakeKey.readPublicValue(peer, "public");
		target = IntercomConfig.loadBind(peer);
	}
	
	/** The node's super id */
	final String superId;
	/** The remote side's public key */
	final BigInteger publicKey;
	/** The target addresses for this peer */
	final AddressSet target;
}

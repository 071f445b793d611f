/*
 * Peer session for one named intercom peer that takes its settings and addresses from the
 * IntercomManager owner. Each new connector looks up the peer's current descriptor and starts an
 * IntercomHandshaker. If the peer is no longer configured, it returns a completed StatusResult
 * with code 40025 instead. createPeer uses the owner's local id with the requested port, createMux
 * the fixed address built from the peer name with port 88888, and createStreams the owner's
 * identity. applyConfig forwards to the owner.
 */
package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.StatusResult;

public final class PeerConnector extends PeerSession {
	
	final IntercomManager owner;
	final AbstractPacketFactory defaultAddress;
	
	PeerConnector(IntercomManager owner, String peer) {
		super(owner.component, peer);
		this.owner = owner;
		defaultAddress = new IntercomAddress2(peer, 88888);
	}
	
	@Override
	protected final Operation newConnector() {
		PeerDescriptor pd = owner.getSettings().getPeer(name);
		// The descriptor is read on every call, so a peer removed from the settings after
		// construction makes this connector fail.
		if(pd == null) {
			String error = "Peer "+name+" is suddenly unknown!";
			Log.log(error, 5, "intercom2");
			return StatusResult.create(component, 40025, error);
		}
		return new IntercomHandshaker(owner, this, pd);
	}
	
	@Override
	protected final AbstractPacketFactory createPeer(int portNum) {
		return new IntercomAddress2(owner.getSettings().localId, portNum);
	}
	
	@Override
	protected final AbstractPacketFactory createMux() {
		return defaultAddress;
	}
	
	@Override
	protected final AbstractPacketFactory createStreams() {
		return owner.identity;
	}
	
	@Override
	protected final void applyConfig(ErrorSink fc, int errorCode) {
		owner.deliverToPort(fc, errorCode);
	}
	
}

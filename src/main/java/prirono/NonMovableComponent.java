package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A very simple UDP socket that is bound to a single owner.
 *
 */
public final class NonMovableComponent extends UdpSocketBase {
	
	public NonMovableComponent(SyncTSComponent owner, UdpEndpoint config) {
		super(owner,config);
		// canMove returns false, so this socket always stays with its owner.
		initialize();
	}
	
	/**
	 * Moving is not supported.
	 */
	@Override
	protected boolean canMove(AddressedBuffer buffer, OctoBuffer temp_buffer, int state, HostPort2 toReachMe) {
		return false;
	}
}

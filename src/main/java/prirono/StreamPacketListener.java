package prirono;

import prirono.util.OctoBuffer;

/**
 * Listener for a StreamPacket: it creates and attaches an underlying listener through the owner's
 * mapper, with itself as handler, then wraps each connection it receives and accepts the wrapped
 * stream.
 */
public final class StreamPacketListener extends SocketListener implements PacketHandler {
	final Listener baseStream;
	final StreamPacket owner;

	StreamPacketListener(StreamPacket owner, SocketSystem address) {
		super(address.component, owner);
		this.owner = owner;
		baseStream = owner.mapper.createWithContext(address, this);
		attach(baseStream, "basestream", false);
	}

	public void handle(OctoBuffer rh, ConnectionContext2 oh) {
		accept(StreamPacket.wrap(owner, oh));
	}
	
	@Override
	public String toString() {
		if (receiver != null)
			return "streampacket listener --> "+receiver;
		return "streampacket listener on "+owner;
	}
}

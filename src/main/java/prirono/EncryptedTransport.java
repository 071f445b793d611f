package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A packet socket that encodes what it sends and decodes what it receives with the session keys of
 * an intercom handshake, over another packet socket.
 */
public final class EncryptedTransport implements ErrorSink, SocketListener2 {

	private final ErrorSink transport;

	private final ListenerWrapper keys;

	private SocketListener2 listener = null;

	public EncryptedTransport(ErrorSink transport, ListenerWrapper keys) {
		this.transport = transport;
		this.keys = keys;
	}

	// ---- receiving

	public boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) throws ContextException {
		keys.decodeNext(data);
		SocketListener2 l = listener;
		if (l == null) return false;
		return l.onPacket(data, bufferNeedsInit, buffer);
	}

	public void setListener(SocketListener2 newListener) {
		this.listener = newListener;
		transport.setListener(this);
	}

	public void removeListener(SocketListener2 oldListener) {
		if (listener == oldListener) {
			listener = null;
			transport.removeListener(this);
		}
	}

	// ---- sending

	public boolean isWritable() {
		return transport.isWritable();
	}

	/**
	 * Encodes the packet (a copy of it unless it is a buffer the socket may keep) and sends it.
	 */
	public boolean send(DataReader packet, boolean needsInit, OctoBuffer retainer) {
		OctoBuffer buffer = retainer;
		if (buffer == null || buffer != packet) {
			buffer = new OctoBuffer(packet.digestLength() + headerLength());
			buffer.readTo(packet);
		}
		keys.encodeNext(buffer);
		return transport.send(buffer, needsInit, buffer);
	}

	public boolean writeBuffer(OctoBuffer packet, boolean needsInit, OctoBuffer retainer) {
		return send(packet, needsInit, retainer);
	}

	public boolean writeReader(DataReader packet, boolean needsInit, OctoBuffer retainer) {
		return send(packet, needsInit, retainer);
	}

	public int headerLength() {
		return transport.headerLength();
	}

	// ---- the rest goes to the transport

	public AbstractPacketFactory getInbound() {
		return transport.getInbound();
	}

	public AbstractPacketFactory getOutbound() {
		return transport.getOutbound();
	}

	public AbstractPacketFactory getAddress() {
		return transport.getAddress();
	}

	public Object configure(int code, Object arguments) {
		return transport.configure(code, arguments);
	}

	/**
	 * The keys belong to this component's session, so the transport is not moved.
	 */
	public boolean moveTo(SyncTSComponent target, ResultListener finalCallback) {
		return false;
	}

	public void setHandler(Runnable handler) {
		transport.setHandler(handler);
	}

	public void register(Runnable onClose) {
		transport.register(onClose);
	}

	public void fail(String reason) {
		transport.fail(reason);
	}

	public void error(String reason) {
		transport.error(reason);
	}

	public SyncTSComponent scheduler() {
		return transport.scheduler();
	}

	public String toString() {
		return "encrypted " + transport;
	}
}

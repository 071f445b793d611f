package prirono;

import prirono.syncexec2.Signal;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * One connection carried by an intercom multiplexer, a packet socket of its own: its data packets
 * carry its id in front, data that arrives before it has a receiver waits until one is set, and a
 * close from either side ends it.
 */
public final class IntercomSubconnection extends AbstractPacketSocket {

	final IntercomMultiplexer mux;

	/**
	 * The id of this end; even for connections opened here.
	 */
	final int localId;

	/**
	 * The id this end puts in front of its packets; the peer's multiplexer turns it into its own
	 * id of the connection.
	 */
	final int remoteId;

	/**
	 * The service the connection was opened for.
	 */
	final short service;

	/**
	 * Whether this end has told the peer that it closed.
	 */
	boolean closeSent = false;

	private boolean writing = true;

	IntercomSubconnection(IntercomMultiplexer mux, Integer id, short service) {
		super(mux.getComponent(), mux.owner.createPeer(service), mux.owner.createMux());
		this.mux = mux;
		this.localId = id.intValue();
		this.remoteId = localId;
		this.service = service;
		mux.connections.put(id, this);
	}

	/**
	 * Takes data the peer sent on this connection and hands it to the receiver.
	 *
	 * @return true if the receiver keeps the buffer
	 */
	boolean deliver(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) {
		if (isClosed()) return false;
		return receive(data, bufferNeedsInit, buffer);
	}

	/**
	 * Sends a packet to the peer through the multiplexer, with this connection's id in front.
	 */
	public boolean send(DataReader packet, boolean needsInit, OctoBuffer retainer) {
		if (!isWritable() || !writing) return false;
		return mux.forward(remoteId, packet, needsInit, retainer);
	}

	/**
	 * Room in front of a packet for the id and the multiplexer's transport header.
	 */
	public int headerLength() {
		return mux.headerSize;
	}

	/**
	 * Takes a control message of the peer for this connection; it is logged.
	 */
	void onMessage(DataBlock message) {
		Log.log("Intercom connection " + localId + " got a control message of " + message.digestLength() + " bytes", 20, "intercom2");
	}

	/**
	 * The peer closed the connection; this end closes without telling it again.
	 */
	void onRemoteClose() {
		closeSent = true;
		close();
	}

	/**
	 * Closes the connection; the peer is told once, as the socket closes.
	 */
	void close() {
		finish(Signal.OK);
	}

	/**
	 * Tells the peer, once, that this end closes.
	 */
	protected void onFinish() {
		if (!closeSent && mux.isActive()) {
			closeSent = true;
			OctoBuffer b = mux.packetFactory.allocate(mux.headerSize + 2);
			b.writeShort(0xff30);
			b.writeShort(remoteId);
			mux.send(b);
		}
	}

	/**
	 * The closed connection is no longer known to the multiplexer.
	 */
	protected void onDispose() {
		if (mux.connections.get(Integer.valueOf(localId)) == this) {
			mux.connections.remove(Integer.valueOf(localId));
		}
	}

	/**
	 * Lets the connection write again after its writer was stopped for want of buffers.
	 */
	static void restartWriting(IntercomSubconnection connection) {
		connection.writing = !connection.isClosed();
	}

	public String toString() {
		return "intercom connection " + localId + " (service " + service + ") on " + mux;
	}
}

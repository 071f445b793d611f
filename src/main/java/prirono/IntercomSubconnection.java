package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.ShutdownableComponent;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * One connection carried by an intercom multiplexer. Its data packets carry the id the peer knows
 * it by; received data waits in its queue until taken, and a close from either side ends it.
 */
public final class IntercomSubconnection extends ShutdownableComponent {

	final IntercomMultiplexer mux;

	/**
	 * The id of this end; even for connections opened here.
	 */
	final int localId;

	/**
	 * The id the peer knows the connection by.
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

	private boolean closed = false;

	private final CircularArrayList received = new CircularArrayList();

	private boolean writing = false;

	IntercomSubconnection(IntercomMultiplexer mux, Integer id, short service) {
		super(mux.getComponent());
		this.mux = mux;
		this.localId = id.intValue();
		this.remoteId = localId ^ 1;
		this.service = service;
	}

	/**
	 * Takes data the peer sent on this connection.
	 *
	 * @return false: the buffer is not kept by the connection, the data is copied
	 */
	boolean deliver(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) {
		if (closed) return false;
		OctoBuffer copy = new OctoBuffer(data.digestLength());
		copy.readTo(data);
		received.add(copy);
		return false;
	}

	/**
	 * Takes the oldest data received, or null if there is none.
	 */
	OctoBuffer takeReceived() {
		if (received.isEmpty()) return null;
		return (OctoBuffer) received.removeFirst();
	}

	/**
	 * Takes a control message of the peer for this connection; it is logged.
	 */
	void onMessage(DataBlock message) {
		Log.log((Object) ("Intercom connection " + localId + " got a control message of " + message.digestLength() + " bytes"), 20, "intercom2");
	}

	/**
	 * The peer closed the connection; this end closes without telling it again.
	 */
	void onRemoteClose() {
		closeSent = true;
		close();
	}

	/**
	 * Closes the connection, telling the peer once.
	 */
	void close() {
		if (closed) return;
		closed = true;
		if (!closeSent && mux.isActive()) {
			closeSent = true;
			OctoBuffer b = mux.packetFactory.allocate(mux.headerSize + 2);
			b.writeShort(0xff30);
			b.writeShort(remoteId);
			mux.send(b);
		}
		finish(prirono.syncexec2.Signal.OK);
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * Lets the connection write again after its writer was stopped for want of buffers.
	 */
	static void restartWriting(IntercomSubconnection connection) {
		connection.writing = !connection.closed;
	}

	public String toString() {
		return "intercom connection " + localId + " (service " + service + ") on " + mux;
	}
}

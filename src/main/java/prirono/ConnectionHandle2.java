package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * The sending side of a packet socket. Each send is one packet; retainer is a buffer the socket
 * may keep until the packet is sent (null if the data must be copied).
 */
public interface ConnectionHandle2 {

	/**
	 * @return true if the socket takes a packet now
	 */
	boolean isWritable();

	/**
	 * Sends a packet.
	 *
	 * @param needsInit whether the socket must fill in its header in the buffer
	 * @return true if the socket keeps the retainer
	 */
	boolean send(DataReader packet, boolean needsInit, OctoBuffer retainer);

	/**
	 * Sends the buffer as a packet; the same as send.
	 */
	boolean writeBuffer(OctoBuffer packet, boolean needsInit, OctoBuffer retainer);

	/**
	 * Sends the bytes of the reader as a packet.
	 */
	boolean writeReader(DataReader packet, boolean needsInit, OctoBuffer retainer);

	/**
	 * The bytes of header the socket puts in front of each packet.
	 */
	int headerLength();
}

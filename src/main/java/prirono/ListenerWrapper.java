package prirono;

import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * The session keys agreed in an intercom handshake: they confirm the handshake and encode and
 * decode the packets that follow, each with the next sequence number.
 */
public interface ListenerWrapper {

	/**
	 * The number of the coding mode of these keys.
	 */
	int getMode();

	/**
	 * Writes the confirmation of the handshake to the buffer.
	 */
	void writeConfirmation(OctoBuffer out);

	/**
	 * Checks the peer's confirmation.
	 *
	 * @throws ContextException if it does not match these keys
	 */
	void verify(DataBlock confirmation) throws ContextException;

	/**
	 * Encodes an outgoing packet in place.
	 *
	 * @return the sequence number used
	 */
	int encodeNext(OctoBuffer packet);

	/**
	 * Decodes an incoming packet in place.
	 *
	 * @return the sequence number used
	 * @throws ContextException if the packet does not decode
	 */
	int decodeNext(DataBlock packet) throws ContextException;
}

/*
 * Single-method callback: accept returns a boolean verdict for an addressed buffer and its
 * content.
 */
package prirono;

import prirono.util.OctoBuffer;

public interface PacketFilter2 {
	boolean accept(AddressedBuffer rawData, OctoBuffer rawContent, int payloadLen, Object tmpStorage);
}

package prirono;

import prirono.util.ByteArray;

/**
 * The 14-byte header in front of a packed log payload: the length of the packed block (header
 * included) as an int, a flag byte, the packing (0 for none, 1 for gzip) as a byte, then eight
 * reserved zero bytes. PackingUtils reserves the room first and writes the header last, once the
 * length is known.
 */
public final class PackingHeader {

	/** The bytes of a header. */
	public static final int SIZE = 14;

	private PackingHeader() {
	}

	/**
	 * Writes the header into the room already reserved at offset.
	 * @param target holds the reserved room and the packed bytes after it
	 * @param offset where the header starts
	 * @param length the bytes of the block, header included
	 * @param flags the flag byte
	 * @param packing the packing of the bytes after the header
	 */
	public static void write(ByteArray target, int offset, int length, byte flags, byte packing) {
		target.setInt(offset, length);
		target.setByte(offset + 4, flags);
		target.setByte(offset + 5, packing);
		for (int i = offset + 6; i < offset + SIZE; i++) {
			target.setByte(i, 0);
		}
	}
}

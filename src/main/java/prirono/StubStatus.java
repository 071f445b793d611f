package prirono;

import prirono.util.ByteArray;

/**
 * A log record of type 7 that stands for the identity of a stub; it carries no data.
 */
public final class StubStatus implements Metrics {

	public short getType() {
		return 7;
	}

	public int getFlags() {
		return 15;
	}

	/**
	 * Writes the type and a body length of 0.
	 */
	public int write(ByteArray buf, long pulseTS) {
		int size = buf.writeShort(7);
		size += buf.writeInt(0);
		return size;
	}
}

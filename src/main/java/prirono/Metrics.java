package prirono;

import prirono.util.ByteArray;

/**
 * Reads values from a stream of bytes.
 */
abstract public interface Metrics  {
	
	/**
	 * A Java short takes two bytes of the stream.
	 */
	abstract public short readShort();
	
	abstract public int available();
	
	abstract public int readInto(ByteArray dest, long offset);
	
}

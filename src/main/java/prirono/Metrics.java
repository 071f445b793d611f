package prirono;

import prirono.util.ByteArray;

/**
 * Reads values from a stream of bytes.
 */
abstract public interface Metrics  {
	
	/**
	 * A Java short takes two bytes of the stream.
	 */
	abstract public short getType();
	
	abstract public int getFlags();
	
	abstract public int write(ByteArray dest, long offset);
	
}

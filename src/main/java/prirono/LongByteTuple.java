/*
 * Holds a long timestamp and a byte of flags; the constructor is private.
 */
package prirono;

public final class LongByteTuple 
{
	long timestamp;
	byte flags;
	
	private LongByteTuple(long timestamp, byte flags)
	{
		this.timestamp = timestamp;
		this.flags = flags;
	}
	
}

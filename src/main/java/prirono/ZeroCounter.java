/*
 * ValueReader whose every read returns 0; its arguments are ignored and the buffer is left
 * untouched.
 */
package prirono;

public final class ZeroCounter implements ValueReader
{

	public final short getShortValue()
	{
		return 0;
	}

	public final int getIntValue()
	{
		return 0;
	}

	public final int readValue(prirono.util.ByteArray buf, long v)
	{
		return 0;
	}
}

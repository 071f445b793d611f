/*
 * Holds a window of length bytes starting at offset in an array that it shares with its caller,
 * and can copy that window into an array of its own.
 */
package prirono.util;

/**
 * A byte array, with an offset and a length.
 */
public final class ByteSlice
{
	public final byte[] data;
	public final int offset;
	public final int length;

	public ByteSlice(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] toByteArray()
	{
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		return copy;
	}

	@Override
	public Object clone()
	{
		// The clone gets a fresh copy of the window, so its offset is 0 and later writes to the
		// original data do not reach it.
		return new ByteSlice(toByteArray(), 0, length);
	}
}

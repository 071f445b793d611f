package prirono.util;

public final class BigEndianCharReader extends CharsetDecoder
{

	public BigEndianCharReader(Probe reader)
	{
		super(reader);
	}

	/**
	 * Reads one 16-bit unit, high byte first.
	 */
	@Override
	public char readChar() throws ContextException
	{
		// The value read from reader.readUnsignedByte() becomes the high byte and the next unit the low byte.
		int cp = (reader.readUnsignedByte() << 8) + readUnit();

		return (char) cp;
	}
}

package prirono.util;

public final class LittleEndianCharReader extends CharsetDecoder
{

	public LittleEndianCharReader(Probe reader)
	{
		super(reader);
	}

	/**
	 * Reads one 16-bit unit, low byte first.
	 */
	@Override
	public char readChar() throws ContextException
	{
		// The value read from reader.readUnsignedByte() becomes the low byte and the next unit the high byte.
		int cp = reader.readUnsignedByte();
		cp += readUnit() << 8;

		return (char) cp;
	}
}

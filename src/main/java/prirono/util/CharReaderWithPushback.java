package prirono.util;

public final class CharReaderWithPushback extends CharsetDecoder
{

	public CharReaderWithPushback(Probe reader)
	{
		super(reader);
	}

	/**
	 * Reads one 32-bit code point, high byte first; a pending low
	 * surrogate from the previous code point is returned first.
	 */
	@Override
	public char readChar() throws ContextException
	{
		// A code point above 0xFFFF yields two chars; the second is held here until the next call.
		if (lowSurrogate != 0)
		{
			char lo = lowSurrogate;
			lowSurrogate = 0;
			return lo;
		}

		// Four bytes combine high byte first into one code point.
		int cp = (reader.readUnsignedByte() << 24) + (readUnit() << 16) + (readUnit() << 8) + readUnit();

		return codePointToChar(cp);
	}
}

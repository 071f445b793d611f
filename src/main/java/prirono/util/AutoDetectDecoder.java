/*
 * Picks a character decoding from the first bytes read. Until a delegate exists, readChar inspects
 * the leading bytes according to state, builds a UTF-8, UTF-16 or byte-based reader, installs it
 * through withParentState and drops a leading U+FEFF. After that, readChar and setEncoding forward
 * to the delegate, and onDelegateSet lets subclasses follow each delegate.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

/** Decoder that detects the encoding of its input from the first bytes. */
public class AutoDetectDecoder
	extends CharsetDecoder
{
	private CharSource delegate;

	/**
	 * 0 means no byte has been read, and 1 that the first byte was below 0x80. 3 and 4 arrive only
	 * through the constructor or setEncoding, and any other value makes readChar throw.
	 */
	byte state = 0;
	
	/**
	 * @param probe the underlying (undecoded) input source
	 */
	public AutoDetectDecoder(Probe probe)
	{
		super(probe);
	}


	AutoDetectDecoder(byte initalState, Probe probe)
	{
		super(probe);

		this.state = initalState;
	}


	/**
	 * Creates a new decoder with the same state as the given one.
	 *
	 * @param source the decoder whose state is copied
	 */
	protected AutoDetectDecoder(AutoDetectDecoder source)
	{
		super(source.reader);

		this.state = source.state;
		
		this.delegate = source.delegate;
	}
	
	/**
	 * Hook run whenever a delegate is installed and before every forwarded read; empty here and
	 * overridden by OwnedDecoder.
	 */
	protected void onDelegateSet(CharSource delegate)
	{
	}

	
	private char readWithBom(char start, CharSource reader)
		throws ContextException
	{
		withParentState(reader);

		// The reader is installed first, so a byte-order mark U+FEFF is dropped by returning the
		// next character decoded from it.
		if (start == 0xFEFF)
			return reader.readChar();

		return start;
	}


	@Override
	final CharSource withParentState(CharSource subDecoder)
	{
		// A null sub-decoder leaves the current delegate in place, and the caller gets that one
		// back.
		if (subDecoder != null)
		{
			delegate=super.withParentState(subDecoder);
			
			onDelegateSet(delegate);
		}

		return delegate;
	}


	@Override
	public final char readChar()
		throws ContextException
	{
		if(delegate != null)
		{
			onDelegateSet(delegate);
			
			return delegate.readChar();
		}
		
		int cur = reader.readUnsignedByte();
		
		switch (state)
		{
			// no reads have been done yet.
			// autodetection will work from here
			case 0:
				if (cur == 0)
				{
					// we seem to have 0, detect its order
					int next = readUnit();

					// With two leading zero bytes, the next two form a big-endian unit, so 00 00
					// FE FF gives 0xFEFF and the mark is skipped. 00 41 instead reads as 'A'
					// big-endian.
					if (next == 0)
					{
						next = readUnit();
						char c2 = (char) ((next << 8) + readUnit());
						
						return readWithBom(c2, new CharReaderWithPushback(reader));
					}
					else
					{
						char c2 = (char)next;
						return readWithBom(c2, new BigEndianCharReader(reader));
					}
				}
				
				// ASCII: go with UTF-8
				if (cur < 0x80)
				{
					state = 1;
					return (char)cur;
				}

				if (cur == 0xfe)
				{
					if (readUnit() != 0xff)
						throw new ContextException("Unrecognized byte-order mark");

					return readWithBom('\uFEFF', new BigEndianCharReader(reader));
				}

				if (cur == 0xff)
				{
					if (readUnit() != 0xfe)
						throw new ContextException("Unrecognized byte-order mark");

					return readLittleEndianChar();
				}
				else
				{
					// multi-byte UTF-8
					Utf8Reader u8Reader = new Utf8Reader(reader, false);
					
					int bom = u8Reader.readMultiByte(cur);
					
					return readWithBom((char)bom, u8Reader);
				}

			case 1:
				// A zero after an ASCII first byte, as in 41 00 42 00, switches to little-endian
				// UTF-16 for the following bytes.
				if (cur == 0)
					return readLittleEndianChar();
				
				Utf8Reader u8Reader = new Utf8Reader(reader, true);
				
				withParentState(u8Reader);

				if (cur < 0x80)
					return (char)cur;
				return u8Reader.readMultiByte(cur);

			case 3: // UTF-16
				if (cur == 0)
				{
					return readWithBom((char)readUnit(), new BigEndianCharReader(reader));
				}
				else
				{
					cur |= (readUnit() << 8);

					// cur now holds the pair little-endian. 41 00 gives 0x0041 and FF FE gives
					// 0xFEFF, both read little-endian, while FE FF gives 0xFFFE and selects
					// big-endian.
					if (cur < 0x100 || cur == 0xfeff)
						return readWithBom((char)cur, new LittleEndianCharReader(reader));
				}

				if (cur == 0xfffe)
					return readWithBom('\uFEFF', new BigEndianCharReader(reader));

				throw new ContextException("Cannot detect UTF-16 byte order");

			case 4:
				int msb = cur;
				int lsb = readUnit();

				cur = msb | (lsb << 8);

				if (cur == 0)
				{
					msb = readUnit();
					lsb = readUnit();

					cur = (msb << 8) | lsb;

					return readWithBom((char)cur, new CharReaderWithPushback(reader));
				}

				if (readUnit() == 0 && readUnit() == 0)
					return readWithBom((char)cur, new ByteCharReader(reader));

				throw new ContextException("Cannot detect UTF-32 byte order");

			default:
				throw new RuntimeException("Stange autodetector state " + state);
		}
	}


	private char readLittleEndianChar()
		throws ContextException
	{
		LittleEndianCharReader reader = new LittleEndianCharReader(this.reader);
		
		char result = reader.readChar();
		
		// A zero unit right after FF FE switches to ByteCharReader and counts the mark as read.
		if(result != 0)
		{
			withParentState(reader);
			return result;
		}
		
		return readWithBom('\uFEFF', new ByteCharReader(this.reader));
	}


	@Override
	public final boolean isRaw()
	{
		return delegate==null || delegate.isRaw();
	}

	
	@Override
	public final CharSource setEncoding(String encoding)
		throws UnsupportedEncodingException
	{
		if(delegate != null)
			return withParentState(delegate.setEncoding(encoding));
		
		CharSource decoder = createDecoder(encoding, this.reader);

		if (decoder instanceof AutoDetectDecoder)
		{
			// Another autodetector can only lend its state before anything is read. Otherwise null
			// is returned and nothing changes.
			if (state == 0)
			{
				state = ((AutoDetectDecoder) decoder).state;
				return this;
			}
			else
			{
				return null;
			}
		}

		if (decoder != null)
			return withParentState(decoder);
		else
			return null;
	}
}

package prirono.util;

import prirono.syncexec2.ShutdownableComponent;

/**
 * Base32 parsing.
 */
public final class Base32
	extends ShutdownableComponent
{
	/** Only the static members are used; no instance is made. */
	private Base32() {
		super(null);
	}

	/**
	 * Parses a long encoded as exactly 13 base32 digits,
	 * least significant digit first.
	 */
	public static long parseBase32Long(String b32)
		throws ContextException
	{
		// 13 digits of 5 bits give 65 bits; the top bit of the last digit shifts out of the long.
		if(b32.length() != 13)
			throw new ContextException("base32-encoded long must be exactly 13 characters");
		
		long result = 0;
		
		// Walks from the end so the first character lands in the lowest 5 bits.
		for(int i=12; i>=0; i--)
		{
			// Character.digit with radix 32 accepts 0-9 and a-v in either case.
			int digit = Character.digit(b32.charAt(i), 32);
			
			if(digit < 0)
				throw new ContextException("'"+b32.charAt(i)+"' is not a base32 digit");
			
			result <<= 5;
			
			result += digit;
		}
			
		return result;
	}
}

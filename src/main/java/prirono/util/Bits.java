package prirono.util;

/**
 * A class for bitwise operations
 */
public final class Bits
{
	/**
	 * Returns the index of the highest set bit, or -1 if no bits are set.
	 */
	public static int highestBitIndex(int i)
	{
		 if (i == 0) return -1;
		 int n = 0;
		 // Binary search for the highest set bit: each step shifts it up when the upper part is
		 // empty. Example: 1 gives 0, 0x80000000 gives 31.
		 if ((i & ~0xFFFF) == 0) { n |= 16; i <<= 16; }
		 if ((i & ~0xFFFFFF) == 0) { n |= 8; i <<= 8; }
		 if ((i & 0xF0000000) == 0) { n |= 4; i <<= 4; }
		 if ((i & 0xC0000000) == 0) { n |= 2; i <<= 2; }
		 if ((i & 0x80000000) == 0) return 30 - n;
		 return 31 - n;
	}


	/**
	 * Returns the index of the highest set bit, or -1
	 * if no bits are set.
	 */
	public static int highestBitIndex(long l)
	{
		if(l==0)
			return -1;

		if((l & ~0xFFFFFFFFL) == 0)
			return highestBitIndex((int)l);

		// A bit in the upper half lies at 32 plus its index in the upper word.
		return 32 | highestBitIndex((int)(l>>>32));
	}


	public static int bitCount(long l)
	{
		int count = 0;

		while(l != 0)
		{
			count+=(l&1);

			// Unsigned shift, so negative values end after 64 steps.
			l>>>=1;
		}

		return count;
	}


	/**
	 * Reverses the lowest r bits of i.
	 */
	public static int reverseBits(int i, int r)
		{
		 // Reverses all 32 bits, then the shift keeps the top r bits, which are the low r bits
		 // reversed. Example: i 1, r 3 gives 4.
		 i = (i & 0x0000FFFF) <<16 |  i >>> 16 & 0x0000FFFF;
		 i = (i & 0x00FF00FF) << 8 | (i >>>  8) & 0x00FF00FF;
		 i = (i & 0x0F0F0F0F) << 4 | (i >>>  4) & 0x0F0F0F0F;
		 i = (i & 0x33333333) << 2 | (i >>>  2) & 0x33333333;
		 i = (i & 0x55555555) << 1 | (i >>>  1) & 0x55555555;
		 return i >>> (32-r);
		}


	public static long zigzagEncode(long l)
	{
		// Maps signed to unsigned order: 0, -1, 1, -2 become 0, 1, 2, 3.
		return l<0 ? ~(l<<1) : l<<1;
	}


	/**
	 * Shifts the bits of i right by n without sign extension; like Java's own shift, n counts
	 * modulo 32, so a shift of 32 leaves i as it is.
	 */
	public static int shift(int i, int n)
	{
		return i >>> n;
	}
}

package prirono.util;

/**
 * Accessors to manipulate {@code int} values as if they were {@code
 * unsigned int} values.  By default, Java {@code int} values are
 * <em>signed</em>, but various applications will can be more easily
 * implemented if they are treated as <em>unsigned</em> values.
 * <p/>
 * Un-annotated {@code int} values and all operations on them are
 * considered to be signed, whereas {@code unsigned int} values are
 * treated as unsigned.
 *
 */
public final class UnsignedInts
{
	/**
	 * Compares the two specified {@code int} <em>unsigned</em> values.
	 *
	 * @param x the first unsigned {@code int} to compare
	 * @param y the second unsigned {@code int} to compare
	 * @return true if {@code x} is less than {@code y} as unsigned values
	 */
	public static boolean lessThanUnsigned(int x, int y)
	{
		// Two non-negative values compare the same signed or unsigned.
		if (x >= 0 && y >= 0)
		{
			if (x < y)
				return true;
			return false;
		}

		// Two negative values also keep their order, since both have the top bit set.
		if (x < 0 && y < 0)
			return x < y;
		// A negative int is above 2^31 unsigned, so any non-negative value is smaller.
		if (x >= 0 && y < 0)
			return true;
		return false;
	}
}

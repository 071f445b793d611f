package prirono;

import java.net.UnknownHostException;

/**
 * Static utility class for the binary representation of an IP address.
 *
 */

public class IpAddress implements MarkerInterface4
{
	private static HostResolver defaultResolver = null;
	private static HostResolver resolver = null;
	private static final Waitable lock = Waitable.create("IP");

	static HostResolver getResolver()
	{
		// The default resolver is created once, lazily, and shared by all lookups.
		synchronized(lock)
		{
			if(resolver == null)
			{
				if(defaultResolver == null)
					defaultResolver = new CachingHostResolver(prirono.platform2.Platform.getInstance());
				resolver = defaultResolver;
			}
			return resolver;
		}
	}

	/**
	 * Looks up a hostname
	 *
	 * @param hostName
	 *            the host name to resolve
	 */
	public static Address[] lookup(String hostName)
			throws UnknownHostException
	{
		return getResolver().resolve(hostName);
	}

	/**
	 * Reads a 32-bit integer from the source array.
	 *
	 * @return the 32-bit integer
	 */
	public static int readInt(byte[] source, int sourceOffset)
	{
		// Big-endian. Example: bytes C0 00 02 01 give 0xC0000201.
		return ((source[sourceOffset + 0] + 256 & 0xff) << 24)
				+ ((source[sourceOffset + 1] + 256 & 0xff) << 16)
				+ ((source[sourceOffset + 2] + 256 & 0xff) << 8)
				+ (source[(sourceOffset + 3)] + 256 & 0xff);
	}

	public static int bytesToInt(byte[] data)
	{
		// Any other length, such as 16-byte IPv6, is folded to a hash, and the result cannot be
		// turned back into the address.
		if (data.length == 4)
			return readInt(data, 0);
		prirono.util.Hasher hasher = new prirono.util.Hasher();
		hasher.addBytes(data);
		return hasher.getHash();
	}

	/**
	 * Translates a byte array into a canonic IP address string.
	 *
	 * @param address
	 *            the bytes representing the address
	 * @return the address represented as an IP4 or IP6 string - for IP6, zero
	 *         compression is used
	 */

	public static String toAddressString(byte[] address)
	{
		prirono.util.CharArrayBuilder dest = new prirono.util.CharArrayBuilder(40);
		// Lengths other than 4 or 16 give an empty string.
		if (address.length == 4)
		{
			dest.appendIntDigits(address[0] & 0xFF).appendChar2('.')
					.appendIntDigits(address[1] & 0xFF).appendChar2('.')
					.appendIntDigits(address[2] & 0xFF).appendChar2('.')
					.appendIntDigits(address[3] & 0xFF);
		}
		if (address.length == 16)
		{
			int[] num = new int[8];
			for (int i = 0; i < 8; i++)
			{
				num[i] = ((address[(i * 2)] & 0xFF) << 8)
						+ (address[(i * 2 + 1)] & 0xFF);
			}
			boolean firstGap = true;
			boolean wasGap = false;
			for (int i = 0; i < 8; i++)
			{
				// Only the first run of two or more zero groups is compressed. Groups 0 and 7 are
				// always printed. Example: 2001:db8:0:0:0:0:0:1 gives "2001:db8::1".
				if (num[i] == 0 && i != 0 && i != 7)
				{
					if (wasGap)
						continue;
					if (firstGap && i != 7 && num[(i + 1)] == 0)
					{
						dest.appendText("::");
						wasGap = true;
						continue;
					}
				}
				if (wasGap)
				{
					wasGap = false;
					firstGap = false;
				}
				else if (i != 0)
					dest.appendChar2(':');
				dest.appendText(Integer.toHexString(num[i]));
			}
		}
		return dest.toString();
	}

	/**
	 * Translates an Address string into a byte-array
	 *
	 * This can parse standard IPv4 dotted decimals (ie "203.0.113.1"), IPv6
	 * hexadecimal colon arrays (::ffff:cb00:7101)
	 *
	 * @param token
	 *            the address text
	 * @throws prirono.util.ContextException
	 *             if this is not a valid IP address token
	 */
	public static byte[] parseAddress(String token)
			throws prirono.util.ContextException
	{
		if (token.equalsIgnoreCase("localhost"))
			return Address.LOOPBACK.bytes;
		// Accepts the bracketed form, as in "[::1]".
		if (token.startsWith("[") && token.endsWith("]"))
			token = token.substring(1, token.length() - 1);
		int colonIndex = token.lastIndexOf(':');
		if (colonIndex >= 0)
		{ // IP6 address
			if (token.indexOf('.') > colonIndex)
			{
				// Dotted IPv4 part embedded in IPv6 form - rewrite it as two
				// hex groups.
				byte[] address4 = parseAddress(token
						.substring(colonIndex + 1));
				int ip4Value = bytesToInt(address4);
				token = token.substring(0, colonIndex + 1)
						+ Integer.toHexString(ip4Value >>> 16) + ":"
						+ Integer.toHexString(ip4Value & 0xFFFF);
			}
			// A leading "::" is cut to one colon so the gap shows up as a single empty group. "::"
			// alone is the all-zero address.
			if (token.startsWith("::"))
			{
				if (token.length() == 2)
					return new byte[16];
				token = token.substring(1);
			}
			else if (token.startsWith(":"))
			{
				throw new prirono.util.ContextException(
						"An IP address cannot start with colon");
			}
			else if (token.endsWith("::"))
			{
				token = token.substring(0, token.length() - 1);
			}
			String[] numbers = prirono.util.StringUtil.split(token,
					':', true);
			if (numbers.length > 8)
			{
				throw new prirono.util.ContextException("\""
						+ token + "\"" + " has too many colons to be an IPv6 address");
			}
			byte[] buff = new byte[16];
			int c = 0;
			// Counts the missing groups. An empty group expands into them plus itself. Example:
			// "1::2" splits into 3 parts, so the gap fills 6 groups (12 bytes).
			int gaps = 8 - numbers.length;
			String current = null;
			boolean hadGap = false;
			try
			{
				for (int i = 0; i < numbers.length; i++)
				{
					current = numbers[i];
					if (current.length() == 0)
					{
						if (hadGap)
						{
							throw new prirono.util.ContextException("\""
									+ token + "\"" + " has more than one zero gap");
						}
						hadGap = true;
						gaps++;
						c += gaps * 2;
						gaps = 0;
					}
					else
					{
						int number = Integer.parseInt(numbers[i], 16);
						if (number < 0 || number > 65535)
						{
							throw new prirono.util.ContextException("\"" + current + "\""
									+ " has too many bits");
						}
						buff[(c++)] = ((byte) (number >> 8));
						buff[(c++)] = ((byte) number);
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				throw new prirono.util.ContextException("\"" + current + "\"" + " is not a valid hex number");
			}
			// Without a gap, exactly 8 groups are required.
			if (gaps != 0)
			{
				throw new prirono.util.ContextException(token
						+ " is too short for an IPv6 address");
			}
			// IPv4-mapped results come back as 4 bytes.
			return unmapIPv4(buff);
		}
		String[] numbers = prirono.util.StringUtil.split(token, '.',
				true);
		// Dotted form needs exactly 4 parts, each 0 to 255.
		if (numbers.length == 4)
		{
			byte[] result = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				int decimal = prirono.util.AttributeParser.parseInt(numbers[i]);
				if (decimal < 0 || decimal > 255)
					throw new prirono.util.ContextException(
							"\nWhile parsing \"" + token
									+ "\":\nDotted-decimal component '"
									+ numbers[i] + "' is not a byte");
				result[i] = (byte) decimal;
			}
			return result;
		}
		throw new prirono.util.ContextException("\nWhile parsing \""
				+ token
				+ "\":\nA dotted-decimal IP adress must have 4 components.");
	}

	public static boolean looksLikeIp(String token)
	{
		// Rough test only: any colon qualifies, or a dot together with a trailing digit, so a host
		// name ending in a digit also passes.
		return token.indexOf(':') >= 0
				|| (token.length() > 0 && Character.isDigit(token
						.charAt(token.length() - 1)) && token.indexOf('.') != -1);
	}

	/**
	 * Renders an int to a 4-element byte array.
	 *
	 * @param address
	 *            as a 32-bit int
	 * @return the same address as a 4-element byte array
	 */

	public static byte[] intToBytes(int address)
	{
		return new byte[] { (byte) ((address >> 24) & 0xFF),
				(byte) ((address >> 16) & 0xFF),
				(byte) ((address >> 8) & 0xFF),
				(byte) (address & 0xFF) };
	}


	/**
	 * The well-known ::ffff:0:0/96 prefix for IPv4-mapped IPv6 addresses.
	 */
	private final static byte ipv4MappedPrefix[] =
		{0,0,0,0,0,0,0,0,0,0,(byte) 0xff,(byte) 0xff};
	/**
	 * Returns the 4-byte form of an IPv4-mapped IPv6 address, otherwise the
	 * address unchanged.
	 */
	static byte[] unmapIPv4(byte[] badr)
	{
		if (badr.length == 16 && prirono.util.ArrayUtil.bytesEqualPrefix(badr, ipv4MappedPrefix, 12))
		{
			byte[] newadr = new byte[4];
			System.arraycopy(badr, 12, newadr, 0, 4);
			return newadr;
		}
		return badr;
	}

	/**
	 * Renders a 32-bit address to a canonic IP address string.
	 *
	 * @param address
	 *            a 32-bit address
	 * @return the address represented as an IP4 string
	 */

	public static String intToAddress(int address)
	{
		return toAddressString(intToBytes(address));
	}

	public static int netmask(int size)
	{
		// Valid for sizes 0 to 32. Example: 24 gives 0xFFFFFF00, and 0 gives 0, since an int shift
		// by 32 shifts by 0.
		return (int) ((1L << size) - 1L) << (32 - size);
	}
}

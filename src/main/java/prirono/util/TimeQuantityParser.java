package prirono.util;

/**
 * Parse integers, scaled quantities and time durations.
 * <p>
 * Acceptable input formats are:
 * <ul>
 * <li><tt>nnn</tt> where <i>nnn</i> is a positive or negative decimal
 *     integer;
 * <li><tt>nnx</tt> or <tt>nn.nnx</tt> where x is one of the decimal
 *     scaling characters in "KkMGTPEZY";
 * <li><tt>nnnxi</tt>, where x is one of the same characters and the
 *     suffix scales by a power of two;
 * <li>0x<i>nnn</i> where <i>nnn</i> is a hexadecimal integer;
 * <li>a time duration, namely a sequence of decimal values, each with one
 *     of the units "ms", "s", "m", "h", "d", "w", "y", optionally ending
 *     in <tt>hh:mm[:ss]</tt>.
 * </ul>
 * <p>
 * Embedded apostrophes are allowed, but only in the correct positions for
 * three-digit groups (four-digit groups for hexadecimal).
 * <p>
 * In basic forms we also allow an initial minus.
 */
public final class TimeQuantityParser {
    private static final String[] units
		=  new String[] { "ms", "s", "m", "h", "d", "w", "y" };

    /**
     * Milliseconds per unit, in the same order as units; a year is taken as 365.2425 days.
     */
    private static final long[] unitMillis
	= new long[] { 1,
		       1000,
		       1000 * 60,
		       1000 * 60 * 60,
		       1000 * 60 * 60 * 24,
		       1000 * 60 * 60 * 24 * (long) 7,
		       // 365.2425 days
		       31556952000L };

    final boolean negative;

    final int radix;

    /**
     * Accumulation limit: a further digit is accepted only while the value so far is below this,
     * so maxValue * radix plus a digit stays in range.
     */
    final int maxValue;
    /**
     * Scale.
     * Positive to scale to the left by powers of ten, negative to scale
     * to the right by powers of ten, or 100 + a number of binary places to
     * scale to the left.
     */
    final int scale;

    /**
     * Accepts decimal, scaled, binary-scaled and hexadecimal forms; octal is never the default
     * here.
     */
    public static int parseInt(String string) throws ContextException {
	return new TimeQuantityParser(string, false).intValue();
    }

    public static long parseLong(String string) throws ContextException {
	return new TimeQuantityParser(string, false).scaledLongValue(1);
    }

    /**
     * Parse a duration in milliseconds: values with unit letters, optionally
     * ending in <tt>hh:mm[:ss]</tt>, with an optional sign, or "0" alone.
     */
    public static long parseDuration(String string) throws ContextException {
	// Units must appear from largest to smallest, each at most once; "1h 30m" gives 5400000.
	long result = 0;
	string = string.trim();
	boolean negative = string.startsWith("-");
	if (negative)
	    string = string.substring(1);

	String[] chunks = StringUtil.split(string, ' ', false);
	// A bare "0" needs no unit; any other value without one is rejected.
	if (chunks.length == 1 && chunks[0].equals("0"))
	    return 0;

	int units_current = units.length;
	String units_used = "*";
	for (int i = 0; i < chunks.length; i++) {
	    String chunk = chunks[i];
	    // Only the last chunk may be hh:mm[:ss]; it is rewritten as "hh" "mm" "ss" chunks with
	    // unit letters and the loop restarts over them.
	    if (i == chunks.length - 1 && chunk.indexOf(':') > 0) {
		// <hh>:<mm>[:<ss>]
		chunks = StringUtil.split(chunk, ':', true);
		chunks[0] = chunks[0] + 'h';
		chunks[1] = chunks[1] + 'm';
		if (chunks.length > 2)
		    chunks[2] = chunks[2] + 's';
		i = 0;
		chunk = chunks[0];	// Continue round the loop.
	    }
	    // Joins a number and its unit when separated by a space, as in "5 m".
	    if (Character.isDigit(chunk.charAt(chunk.length() - 1))
		&& i + 1 < chunks.length
		&& ! Character.isDigit(chunks[i + 1].charAt(0)))
	    {
		chunk += chunks[++i];
	    }
	    int unit = 0;
	    for (;;) {
		if (unit == units.length) {
		    throw new ContextException("'" + chunk
					       + "' does not specify a time unit");
		}
		// "ms" is tested before "m" and "s", so "10ms" is not read as minutes or seconds.
		if (chunk.endsWith(units[unit])) {
		    // A unit not smaller than the previous one means wrong order or a repeat.
		    if (unit >= units_current) {
			throw new ContextException(units_used + " and "
						   + chunk
						   + " are in the wrong order");
		    }
		    units_current = unit;
		    units_used = chunk;
		    chunk =
			StringUtil.truncateEnd(chunk, units[unit].length());
		    result += new TimeQuantityParser(chunk, false)
			      .scaledLongValue(unitMillis[units_current]);
		    // Go on with the next chunk.
		    break;
		}
		unit++;
	    }
	}

	return negative ? -result : result;
    }

    private TimeQuantityParser(String string, boolean octalMayBeDefault)
    throws ContextException {
	if (string == null)
	    throw new ContextException("null string");
	string = string.trim();
	boolean negative = string.startsWith("-");
	if (negative)
	    string = string.substring(1).trim();
	boolean apostrophesEverywhere = string.indexOf('\'') >= 0;
	int fraction_digits = -1;
	int groupSize;
        // Hexadecimal takes no scaling suffix and no fraction.
        if (string.startsWith("0x") || string.startsWith("0X")) {
            radix = 16;
            maxValue = 1 << 28;
            string = string.substring(2);
	    scale = 0;
	    groupSize = 5;
        } else if (! octalMayBeDefault || ! string.startsWith("0")) {
	    radix = 10;
	    // 429496730 * 10 just passes 2^32, so any 32-bit unsigned value can be built up.
	    maxValue = 429496730;
	    groupSize = 4;

	    int string_length = string.length();
	    if (string_length == 0)
		throw new ContextException("Empty string");

	    // No scaling on a single character or when octal may be the
	    // default: don't even try to parse with suffix.
	    if (string_length != 1 && ! octalMayBeDefault) {
		int scale;
		final char scaling_char = string.charAt(string_length - 1);
		// A trailing "i" means a binary suffix: "4Ki" gives scale 110, a shift of 10 bits.
		if (scaling_char == 'i' && string_length >= 3) {
		    // Bit shifting.
		    scale = 100 + 10 * suffixPower(string.charAt(string_length - 2));
		    if (scale != 100)
			string = string.substring(0, string_length - 2).trim();
		} else {
		    // Decimal suffix: "2M" gives scale 6, "2K" or "2k" scale 3.
		    scale = 3 * suffixPower(scaling_char);
		    if (scale != 0)
			string = string.substring(0, string_length - 1).trim();

		    // Each fraction digit lowers the scale by one: "1.5K" becomes digits "1'5" with scale
		    // 2, value 1500.
		    fraction_digits = string.indexOf('.');
		    if (fraction_digits >= 0) {
			String fraction = string.substring(fraction_digits + 1);
			for (int i = 0; i < fraction.length(); i++) {
			    if (Character.isDigit(fraction.charAt(i)))
				scale -= 1;
			}
			// The point is replaced by an apostrophe so the digit loops skip it; the grouping
			// check counts positions from it.
			string = string.substring(0, fraction_digits)
				 + '\''
				 + fraction;
		    }
		}

		this.scale = scale;
	    }
	    else
		this.scale = 0;
	} else {
	    radix = 8;
            maxValue = 1 << 29;
	    scale = 0;
	    groupSize = 100;
	}

	// Without apostrophes in the input, groupSize 256 makes every position a non-apostrophe
	// position.
	if (octalMayBeDefault || ! apostrophesEverywhere)
	    groupSize = 1 << 8;

	int string_length = string.length();
	if (fraction_digits < 0)
	    fraction_digits = string_length;
	for (int i = 1; i < string_length; i++) {
	    // Apostrophes must sit every groupSize - 1 digits counted back from the point or the end,
	    // e.g. "1'000'000".
	    boolean shouldBeApostrophe = (fraction_digits - i) % groupSize == 0;
	    if (shouldBeApostrophe != (string.charAt(i) == '\''))
		throw new ContextException("Missing or misplaced apostrophe");
	}

	this.negative = negative;
	this.digits = string;
    }

    final String digits;

    private static int suffixPower(char c) {
	// Index gives the power of 1000 or 1024; "K" and "k" both give 1.
	int index = "KkMGTPEZY".indexOf(c);
	if (index < 0)
	    return 0;
	else if (index == 0)
	    return 1;
	else
	    return index;
    }

    int intValue() throws ContextException {
	int value = 0;

	for (int i = 0; i < digits.length(); i++) {
	    final char c = digits.charAt(i);
	    if (c == '\'')
		continue;
	    final int digit = Character.digit(c, radix);
	    if (digit < 0) {
		throw new ContextException("'" + c
					   + "' is not a valid digit");
	    }
	    // A negative value means the previous step overflowed.
	    if (value >= 0 && value < maxValue)
		value = radix * value + digit;
	    else {
		throw new ContextException(
				"Value is too large for an int");
	    }
	}

	if (scale >= 100) {
	    int power = scale - 100;
	    if (power > 31) {
		throw new ContextException(
				"Binary suffix too large for an int");
	    }
	    int value_before = value;
	    // The shift must round-trip unchanged, or high bits were lost.
	    value <<= power;
	    // Make sure it fits:
	    if (value_before != value >>> power)
	    {
		throw new ContextException(
				"Scaled value is too large for an int");
	    }
	}
	else if (scale > 0) {
	    for (int p = 0; p < scale; p++) {
		// Checking against MAX_VALUE / 7 before each multiplication by 10 is a stricter bound than
		// needed.
		if (value < 0 || value > Integer.MAX_VALUE / 7)
		    throw new ContextException(
				"Scaled value is too large for an int");

		value *= 10;
	    }
	}
	else if (scale < 0) {
	    // Extra fraction digits are truncated, not rounded: "1.2345K" gives 1234.
	    for (int p = 0; p > scale; p--)
		value /= 10;
	}

	if (negative) {
	    value = -value;
	    if (value > 0)
		throw new ContextException("Too negative to fit in an int");
	}
	else if (value < 0 && radix == 10) {
	    throw new ContextException(
		    "Too large to fit in a signed int");
	}

	return value;
    }

    /**
     * @param use_unscalable_units	Multiplier applied to the parsed value.
     */
    long scaledLongValue(final long use_unscalable_units)
    throws ContextException {
	long value = 0;

	final long maxValue =
	    radix == 10 ? 1844674407370955162L : (((long) this.maxValue) << 32);
	for (int i = 0; i < digits.length(); i++) {
	    final char c = digits.charAt(i);
	    if (c == '\'')
		continue;
	    final int digit = Character.digit(c, radix);
	    if (digit < 0) {
		throw new ContextException("'" + c
					   + "' is not a valid digit");
	    }
	    if (value >= 0 && value < maxValue)
		value = radix * value + digit;
	    else {
		throw new ContextException(
				"Value is too large for a long");
	    }
	}

	// Renamed copy of the multiplier, so fractional scale can consume its trailing zeros.
	long use_scalable_units = use_unscalable_units;

	if (scale >= 100) {
	    int power = scale - 100;
	    if (power > 63) {
		throw new ContextException(
				"Binary suffix too large for a long");
	    }
	    long value_before = value;
	    value <<= power;
	    // Make sure it fits:
	    if (value_before != value >>> power) {
		throw new ContextException(
				"Scaled value is too large for a long");
	    }
	}
	else if (scale > 0) {
	    for (int p = 0; p < scale; p++) {
		if (value < 0 || value > Long.MAX_VALUE / 7) {
		    throw new ContextException(
				"Scaled value is too large for a long");
		}
		value *= 10;
	    }
	}
	else if (scale < 0) {
	    // Dividing a multiplier with a factor of ten first keeps precision: "1.5" seconds times
	    // 1000 becomes 15 times 100, i.e. 1500.
	    for (int p = 0; p > scale; p--) {
		if (use_scalable_units == 1 || use_scalable_units % 10 != 0)
		    value /= 10;
		else
		    use_scalable_units /= 10;
	    }
	}

	// Avoids dividing by zero in the overflow check below.
	if (value == 0)
	    return 0;

	if (use_scalable_units != 1) {
	    long new_value = value * use_scalable_units;
	    // A wrapped product fails to divide back to the multiplier.
	    if (new_value / value != use_scalable_units) {
		throw new ContextException(
				"Scaled value is too large for a long");
	    }
	    value = new_value;
	}

	if (negative) {
	    value = -value;
	    if (value > 0)
		throw new ContextException("Too negative to fit in a long");
	}
	else if (value < 0 && radix == 10) {
	    throw new ContextException(
		    "Too large to fit in a signed long");
	}

	return value;
    }
}

package prirono.util;

/**
 * Parses date/time text in a wide range of formats, such as
 * Month Day Year Hour:Minute:Second Timezone, or ISO forms.
 */
public final class DateParser
{
    /** The input, that may be in a wide range of date/time formats. */
    final String text;

    /** Year, month and day of the month, or 0 if not set. */
    int year = 0, month = 0, day = 0;

    /** Hour of the day. */
    int hour = -1;

    /** Minutes. */
    int minute = -1;

    /** Seconds. */
    int second = -1;

    /** Milliseconds. */
    int fraction = -1;

    /** Day of the week as an index into the day names, or -1. */
    int weekday = -1;

    /**
     * The name of the day of the week as in the input text, or null.
     */
    String weekdayName = null;

    /** Time zone offset. */
    int zoneOffset;
    /**
     * The name of the time zone, or null.
     */
    String zoneName = null;

    // Numeric fields of the word being parsed.
    private final int[] fields = new int[7];

    /**
     * A second year in one text is an error.
     */
    void setYear(int value, int digits) throws ContextException
    {
	if (year != 0) {
	    throw new ContextException(
				"Double year in '" + text + "': "
				+ year + " and " + value);
	}

	// Two-digit years map to 1960 .. 2059.
	if (digits == 2 && value < 100) {
	    // Two-digit years map to 1960..2059: "59" gives 2059, "60" gives 1960.
	    value += 1900;
	    if (value < 1960)
		value += 100;
	}

	year = value;
    }

    void setMonth(int value) throws ContextException
    {
	if (month != 0) {
	    throw new ContextException(
				"Double month in '" + text + "': "
				+ month + " and " + value);
	}
	month = value;
    }

    void setDay(int value) throws ContextException
    {
	if (day != 0) {
	    throw new ContextException(
				"Double date in '" + text + "': "
				+ day + " and " + value);
	}
	day = value;
    }

    void setHour(int value) throws ContextException
    {
	// Hour starts as -1, so 0 is a valid hour.
	if (hour >= 0) {
	    throw new ContextException(
				"Double hour in '" + text + "': "
				+ hour + " and " + value);
	}
	hour = value;
    }

    void setWeekday(int number, String name) throws ContextException
    {
	// The check is on the name, since weekday number 0 is valid.
	if (weekdayName != null) {
	    throw new ContextException(
				"Double weekday in '" + text + "': "
				+ weekdayName + " and " + name);
	}
	weekday= number;
	weekdayName = name;
    }

    void setZone(int offset, String name) throws ContextException
    {
	if (zoneName != null) {
	    throw new ContextException(
				"Double timezone in '" + text + "': "
				+ zoneName + " and " + name);
	}
	zoneOffset = offset;
	zoneName = name;
    }

    /**
     * Parse text word by word, splitting at white space and dropping a
     * trailing comma from each word.
     */
    DateParser(String text) throws ContextException
    {
	this.text = text;

	// Splits at chars up to space; a lone comma word is skipped.
	for (int i = 0; i < text.length(); ) {
	    char ch = text.charAt(i++);
	    if (ch <= ' ')
		continue;
	    int token_start = i - 1;
	    while (i < text.length() && text.charAt(i) > ' ')
		i++;
	    if (text.charAt(i - 1) == ',') {
		if (i - 1 == token_start)
		    continue;
		i--;
	    }

	    parseText(text.substring(token_start, i));
	}
    }

    /**
     * Parse one word: a date, a time, a month or weekday name, or else a
     * time zone.
     */
    void parseText(String word) throws ContextException
    {
	// A parenthesised word such as "(UTC)" loses its brackets.
	if (word.charAt(0) == '(' && word.indexOf(')') == word.length() - 1) {
	    word = word.substring(1, word.length() - 1);
	}

	if (word.length() > 5) {
	    final int last_index = word.length() - 1;
	    // Trailing "Z" after a digit means UTC, as in "12:00:00Z".
	    if (word.charAt(last_index) == 'Z'
		&& Character.isDigit(word.charAt(last_index - 1))) {
		setZone(0, "Z");
		word = word.substring(0, last_index);
	    }
	    else {
		final int actual_zone_offset =
		    OffsetDateTime.zoneSuffixOffset(word);
		if (actual_zone_offset != Integer.MIN_VALUE) {
		    final int zone_start =
			Math.max(word.lastIndexOf('-'),
				 word.lastIndexOf('+'));
		    // The zone text starting at the last sign is kept, and the rest is parsed on.
		    setZone(actual_zone_offset, word.substring(zone_start));
		    word = word.substring(0, zone_start);
		    // The word was only a zone, such as "+0100".
		    if (zone_start == 0)
			return;
		}
	    }
	}

	if (Character.isDigit(word.charAt(0))) {
	    if (word.indexOf('-') >= 0) {
		int separator_index = word.indexOf('T');
		if (separator_index > 0
		    && separator_index < word.length() - 1
		    && Character.isDigit(word.charAt(separator_index - 1))
		    && Character.isDigit(word.charAt(separator_index + 1)))
		{
		    // Looks like an ISO date-time; parsed below.
		} else {
		    String[] parts = StringUtil.split(word, '-', false);
		    // A month name in the middle, as in "12-Jan-2020" or "2020-Jan-12".
		    if (parts.length == 3
			&& ! Character.isDigit(parts[1].charAt(0)))
		    {
			// Day, month name and year, or year, month name
			// and day.
			try {
			    int part0 = Integer.parseInt(parts[0]);
			    int part2 = Integer.parseInt(parts[2]);
			    // The first part is a day if it has at most two digits and lies in 1..31, unless a
			    // two-digit first part meets a one-digit last part.
			    if (parts[0].length() <= 2
				&& (parts[0].length() != 2
				    || parts[2].length() != 1)
				&& part0 != 0
				&& part0 <= 31)
			    {
				setDay(part0);
				setYear(part2, parts[2].length());
			    }
			    else {
				setYear(part0, parts[0].length());
				setDay(part2);
			    }
			    parseText(parts[1]);
			    return;
			}
			catch (NumberFormatException ex) {}
		    }
		    // Any part with a non-digit other than '/' makes every part be parsed as a word of its
		    // own.
		    for (int i = 0; i < parts.length; i++) {
			for (int c = 0; c < parts[i].length(); c++) {
			    if (! Character.isDigit(parts[i].charAt(c))
			    	&& parts[i].charAt(c) != '/')
			    {
				for (int j = 0; j < parts.length; j++)
				    parseText(parts[j]);
				return;
			    }
			}
		    }
		}
	    }

	    // Forms like "20200112T123000" are tried before field splitting.
	    if (parseCompact(word))
		return;

	    int   field_index = 0;

	    char  field_separator  = 0;
	    int   digits_in_field  = 0;
	    fields[field_index] = 0;

	    for (int i = 0; ; i++) {
		if (i >= word.length()) {
		    if (digits_in_field == 0)
			break;

		    // A lone number up to 31 is a day, else a year.
		    if (field_index == 0) {
			// No separators
			if (fields[0] > 0) {
			    if (fields[0] <= 31)
				setDay(fields[0]);
			    else
				setYear(fields[0], digits_in_field);
			    return;
			}
			break;
		    }

		    // "dd.mm.yyyy" is left to the date forms below.
		    if ((field_separator != '.' || field_index != 2
			 || digits_in_field != 4)
			&& matchTime(0, field_index, field_separator, digits_in_field))
			// hh:mm[:ss[.nnn]]
			return;

		    // "dd.mm.yyyy" or "dd-mm-yyyy"; with '/', month comes first: "mm/dd/yyyy".
		    if (field_index == 2 && digits_in_field == 4) {
			// Day and month, then a four-digit year.
			setYear(fields[2], digits_in_field);
			if (field_separator == '/') {
			    setMonth(fields[0]);
			    setDay(fields[1]);
			}
			else {
			    setDay(fields[0]);
			    setMonth(fields[1]);
			}
			return;
		    }

		    // A year of four or more digits, or four or more fields, is read as year, month, day.
		    if (fields[0] >= 1000 && field_index >= 2
			|| field_index >= 4)
		    {
			// yyyy-mm-dd
			setYear(fields[0], 4);
			setMonth(fields[1]);
			setDay(fields[2]);
			if (field_index == 2)
			    return;

			if (matchTime(3, field_index, field_separator, digits_in_field))
			    // yyyy-mm-ddThh:mm[:ss[.nnn]]
			    return;
		    }
		    break;
		}
		char ch = word.charAt(i);
		if (Character.isDigit(ch)) {
		    // After '.', only the first three digits count as milliseconds.
		    if (field_separator != '.' || field_index < 3 || digits_in_field < 3)
		    {
			fields[field_index] =
			    fields[field_index] * 10 + Character.digit(ch, 10 );
		    }
		    digits_in_field += 1;
		    continue;
		}
		if (digits_in_field == 0) {
		    // Not a digit and field has no content.
		    break;
		}
		// Only the separator in use may repeat, except the ISO switches "-"→"T", "T"→":", "/"→"-"
		// and ":"→"."; anything else stops the numeric parse.
		if (field_index != 0
		    && field_separator != ch
		    && (field_separator != '-'
			|| field_index != 2
			|| ch != 'T')
		    && (field_separator != 'T'
			|| field_index != 3
			|| ch != ':')
		    && (field_separator != '/'
			|| field_index != 1
			|| ch != '-')
		    && (field_separator != ':'
			|| ch != '.'))
		{
		    // Not good enough to continue.
		    break;
		}
		field_separator = ch;
		field_index += 1;
		// At most seven numeric fields fit.
		if (field_index == fields.length)
		    break;
		fields[field_index] = 0;
		digits_in_field    = 0;
	    }
	}
	else {
	    StringBuilder word_builder =
		new StringBuilder().append(Character.toUpperCase(word.charAt(0)))
				    .append(StringUtil.lowerCase(word.substring(1)));
	    String capitalized = word_builder.toString();

	    // Three letters at least for a month, so "Ma" does not pick a month.
	    if (capitalized.length() >= 3) {
		// Try for a partial or full match on the month name.
		for (int i = 1; i <= 12; i++) {
		    if (OffsetDateTime.MONTH_NAMES[i].startsWith(capitalized)) {
			setMonth(i);
			return;
		    }
		}
	    }

	    // Weekday names need two letters; month names are tried first, so "Mar" is a month.
	    if (capitalized.length() >= 2) {
		// Try for day-name, perhaps abbreviated.
		for (int i = 0; i < 7; i++) {
		    if (OffsetDateTime.DAY_NAMES[i].startsWith(capitalized)) {
			setWeekday(i, word);
			return;
		    }
		}
	    }
	}

	/*
	 * Anything left must be a zone name.
	 */
	setZone(OffsetDateTime.zoneOffsetOf(word), word);
    }

    /**
     * Note the possibility of milliseconds in the <tt>hh:mm:ss.nnn</tt>
     * format.
     * @return <tt>true</tt> if the time has been set.
     */
    private boolean matchTime(int field0, int field_index, char field_separator,
			       int digits_in_field)
    throws ContextException
    {
	// Only a first field up to 24 can be an hour.
	if (fields[field0] <= 24)
	{
	    // Hours: possibly part of a date/time.
	    if (field0 >= field_index || field_index > field0 + 3)
		// Not a time
		return false;

	    if (field_index == field0 + 3) {
		// hh:mm:ss.nnn
		if (field_separator != '.' || digits_in_field > 3)
		    return false;
		// Fraction digits pad to milliseconds: ".5" gives 500, ".25" gives 250.
		fraction = fields[field_index];
		for (int i = digits_in_field++; i++ < 3; )
		    fraction *= 10;
	    }
	    else if (field_separator != ':' && field_separator != '.')
		// hh:mm or hh:mm:ss need ':' or '.'
		return false;
	    setHour(fields[field0]);
	    minute = fields[field0 + 1];
	    if (field_index >= field0 + 2)
		second = fields[field0 + 2];
	    return true;
	}
	return false;
    }

    private boolean parseCompact(String compact_date_time)
    throws ContextException
    {
	int length = compact_date_time.length();
	// Accepts yyyyMMddTHHmm (13), with ss (15), or with .n to .nnn (17..19).
	if (length != 13 && length != 15 && (length < 17 || length > 19))
	    return false;
	if (compact_date_time.charAt(8) != 'T')
	    return false;
	if (length > 15 && compact_date_time.charAt(15) != '.')
	    return false;
	for (int i = 0; i < compact_date_time.length(); i++) {
	    if (! Character.isDigit(compact_date_time.charAt(i))
		&& i != 8 && i != 15)
	    {
		return false;
	    }
	}
	int field_index = 0;
	int substring_len;
	for (int i = 0;;) {
	    if (i == 8 || i == 15)
		i++;
	    // Year takes four digits, the next fields two, the fraction what remains.
	    substring_len =
		(i == 0) ? 4 : (i < 16) ? 2 : length - i;
	    fields[field_index++] =
		Integer.parseInt(compact_date_time.substring(i,
							     i + substring_len));
	    i += substring_len;
	    if (i >= length)
		break;
	}
	setYear(fields[0], 4);
	setMonth(fields[1]);
	setDay(fields[2]);
	// Every field after day counts; with no fraction the '.' separator gives hh:mm[:ss].
	matchTime(3, field_index - 1, '.', substring_len);
	return true;
    }
}

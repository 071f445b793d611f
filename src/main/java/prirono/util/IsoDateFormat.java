package prirono.util;

import prirono.Assert;

 /**
  * Format and parse date-times using the ISO format,
  * <tt>yyyy-MM-dd'T'HH:mm:ss</tt>.
  */
public final class IsoDateFormat extends OffsetDateTime
{
    /**
     * Time in milliseconds, always at zero offset.
     */
    public IsoDateFormat(long time)
    {
        super(time, 0);
        days = epochDay; hours = hourOfDay; minutes = minuteOfHour;
        seconds = secondOfMinute; millis = millisOfSecond;
    }

    /** The fields read as a duration since 1970-01-01T00:00Z: whole days and the rest. */
    public final int days, hours, minutes, seconds, millis;

    /**
     * Parse a date/time with a zero offset.
     */
    public static OffsetDateTime parseIso(String string)
    throws ContextException
    {
        return parse(string, 0);
    }

    IsoDateFormat(DateParser parser)
    throws ContextException
    {
	super(parser, 0);
	days = epochDay; hours = hourOfDay; minutes = minuteOfHour;
	seconds = secondOfMinute; millis = millisOfSecond;
	// The parsed text must not carry a non-zero zone offset.
	if (offsetMillis != 0) {
	    Assert.check(false, "prirono.util.date.UTC.java(UTC.java:75)");
	}
    }

    /**
     * @return the shortest pattern that shows all non-zero time fields.
     */
    @Override
    protected String getPattern()
    {
	// Longest needed pattern first, so no non-zero field is dropped.
	if (millisOfSecond != 0)
	    return "yyyy-MM-dd'T'HH:mm:ss.SSS";

	if (secondOfMinute != 0)
	    return "yyyy-MM-dd'T'HH:mm:ss";

	// Midnight with no seconds prints as a date only.
	if (minuteOfHour == 0 && hourOfDay == 0)
	    return "yyyy-MM-dd";

	return "yyyy-MM-dd'T'HH:mm";
    }
}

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
    }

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
	if (millisecond != 0)
	    return "yyyy-MM-dd'T'HH:mm:ss.SSS";

	if (second != 0)
	    return "yyyy-MM-dd'T'HH:mm:ss";

	// Midnight with no seconds prints as a date only.
	if (minute == 0 && hour == 0)
	    return "yyyy-MM-dd";

	return "yyyy-MM-dd'T'HH:mm";
    }
}

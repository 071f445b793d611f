package prirono.playback;

/**
 * Objects of this class represent time information with current play position
 * and if it is live or ondemand.
 */
public class TimeInfo
{
	public final boolean isLive;

	/**
	 * @see #current
	 */
	public final long wallClock;

	/**
	 * Current play position. For live content this is read from the "current"
	 * attribute, for ondemand content from the "currenttime" attribute.
	 */
	public final long current;

	/**
	 * Subclasses pass -1 when the current-position attribute is missing.
	 */
	protected TimeInfo(final boolean isLive, long wallClock, final long current)
	{
		this.isLive = isLive;
		this.wallClock = wallClock;
		this.current = current;
	}

	@Override
	public final String toString()
	{
		// Only the live flag and wallClock are printed. current is left out.
		return "TimeInfo: " + (this.isLive ? "Live" : "Ond") + ", clock: "
				+ new prirono.util.IsoDateFormat(this.wallClock);
	}
}

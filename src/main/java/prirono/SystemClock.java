/*
 * Wall-clock TimeSource whose isReady is false; now and getTimestamp return the same value.
 */
package prirono;

public class SystemClock implements TimeSource
{
	SystemClock()
	{		
	}

	public long getTimestamp()
	{
		return SystemClock3.wallClockMillis();
	}

	public long now()
	{
		return getTimestamp();
	}

	public boolean isReady()
	{
		return false;
	}
}

package prirono.osa2.listeners;

import prirono.playback.TimeInfo;

/**
 * Gets the time information of a playing stream.
 */
public interface TimeInfoListener
{
	/**
	 * @param info
	 *            a {@link prirono.playback.TimeInfoLive} or a
	 *            {@link prirono.playback.TimeInfoOnDemand}.
	 */
	public void gotTimeInfo(TimeInfo info);
}

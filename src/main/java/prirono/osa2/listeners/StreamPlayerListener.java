package prirono.osa2.listeners;

/**
 * Gets the seek mode, duration and media player url of a stream player.
 */
public interface StreamPlayerListener
{
	/**
	 * The media player seeks in the stream itself.
	 * 
	 * @param live
	 *            whether the stream is live.
	 * @param playerId
	 *            id of the media player to use.
	 */
	public void resolvedNativeSeek(boolean live, String playerId);

	/**
	 * The system seeks in the stream, see the requestPlay methods of the stream player.
	 * 
	 * @param live
	 *            whether the stream is live.
	 * @param availInternalBufferMin
	 *            the DVR length of a live stream or the duration of an on-demand one.
	 * @param playerId
	 *            id of the media player to use.
	 */
	public void resolvedOsaSeek(boolean live, long availInternalBufferMin, String playerId);

	/**
	 * Nobody can seek in the stream.
	 * 
	 * @param live
	 *            whether the stream is live.
	 * @param playerId
	 *            id of the media player to use.
	 */
	public void resolvedNoSeek(boolean live, String playerId);

	/**
	 * @param duration
	 *            new duration of the on-demand stream.
	 */
	public void gotNewOnDemandStreamDuration(long duration);

	/**
	 * The media player should play the url.
	 * 
	 * @param url
	 *            url for the media player.
	 * @param offset
	 *            position the url starts at, -1 if not known.
	 * @param playAfter
	 *            whether to start playing only once the media player has buffered.
	 */
	public void gotUrl(String url, long offset, boolean playAfter);
}

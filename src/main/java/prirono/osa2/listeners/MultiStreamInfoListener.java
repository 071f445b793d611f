package prirono.osa2.listeners;

/**
 * Gets the base streams of a multi-bitrate stream and the one being played.
 */
public interface MultiStreamInfoListener
{
	/**
	 * @param baseStreams
	 *            names of the base streams.
	 * @param availableRates
	 *            bitrate of each base stream, in the same order.
	 */
	public void gotMultiStreamInfo(String baseStreams[], int availableRates[]);

	/**
	 * @param baseStream
	 *            name of the base stream being played, null if not known.
	 * @param rate
	 *            its bitrate.
	 */
	public void gotBaseStreamInfo(String baseStream, int rate);
}

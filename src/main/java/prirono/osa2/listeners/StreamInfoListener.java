package prirono.osa2.listeners;

/**
 * Gets the source the current stream comes from.
 */
public interface StreamInfoListener
{
	/**
	 * @param source
	 *            kind of source, e.g. "grid", "unicast" or "enterprise"; null if not known.
	 * @param sourceIp
	 *            multicast status of the source; null if not known.
	 */
	public void gotStreamInfo(String source, String sourceIp);
}

package prirono.platform2.android;

/**
 * Implemented by the app to get the log messages of the native client's launch and of its
 * connection, e.g. to pass them on to the platform log.
 */
public interface OctoLogMessageReceiver
{
	/**
	 * @param tag
	 *            what the message is about, e.g. "OctoClient" or "dalviksc".
	 * @param message
	 *            the message.
	 */
	public void log( String tag, String message );
}

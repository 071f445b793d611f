package prirono.osa2.listeners;

/**
 * Gets the user meta data that comes with a stream.
 */
public interface UMetaDataListener
{
	/**
	 * @param key
	 *            name of the meta data.
	 * @param data
	 *            its payload.
	 */
	public void gotUMetaData(String key, byte[] data);
}

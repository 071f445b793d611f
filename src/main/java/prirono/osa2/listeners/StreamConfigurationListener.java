package prirono.osa2.listeners;

/**
 * Gets the user configuration that the stream's listen information carries.
 */
public interface StreamConfigurationListener
{
	/**
	 * @param configuration
	 *            the configuration, as XML text.
	 */
	public void gotStreamConfiguration(String configuration);
}

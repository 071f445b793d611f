package prirono;

/**
 * A type used to construct an SslManager.
 */
public interface SocketCreator extends ConnectionFactory3 {

	/**
	 * Creates a new SslManager.
	 * @param component the owner of the result
	 * @param path the path
	 * @param rngSsl the settings to use
	 * @param algorithm the algorithm we need an SslManager for
	 * @return the SslManager
	 */
	Selectable newChannel(PacketListener component, String path, Settings rngSsl, short algorithm);

	/**
	 * Describes the type of SocketCreator.
	 * @return the description
	 */
	public String getFormatName();
}

package prirono.osa2.listeners;

/**
 * Given to a {@link PrironoLauncher}: once the launched client has told its OSA port, the launcher
 * calls connect with the address and port so that the system connects to the client.
 */
public interface Connector
{
	/**
	 * Connects the system to the client's OSA port. Returns at once; the connection is opened
	 * later on the system's component.
	 * 
	 * @param address
	 *            address of the client, e.g. "127.0.0.1".
	 * @param port
	 *            the client's OSA port.
	 */
	public void connect(String address, int port);
}

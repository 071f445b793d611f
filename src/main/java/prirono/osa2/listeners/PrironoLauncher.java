package prirono.osa2.listeners;

/**
 * Implemented by the app: launches the native client when the system is opened and connects the
 * system to it through the given connector.
 * 
 * @see prirono.playback.PrironoSystem#open()
 */
public interface PrironoLauncher
{
	/**
	 * Called once, on the system's component thread, when the system is opened. The launcher
	 * starts the client (or finds a running one) and calls {@link Connector#connect(String, int)}
	 * with the address and OSA port of the client, now or later from any thread.
	 * 
	 * @param connector
	 *            connects the system to the client.
	 */
	public void launch(Connector connector);
}

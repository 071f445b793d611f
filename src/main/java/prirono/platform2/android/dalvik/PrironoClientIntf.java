package prirono.platform2.android.dalvik;

/**
 * The launched native client as the app sees it: its state, its OSA port and how to stop it.
 * 
 * @see PrironoClientCreator#get(String, Runnable, NetworkStatusService)
 */
public interface PrironoClientIntf{

	/**
	 * @return 0 while the client runs, 1 when it ended successfully and 2 when it failed.
	 */
	public int status();

	/**
	 * Runs r when the client has ended, at once if it already has.
	 */
	public void registerCompletionHandler(Runnable r);

	/**
	 * @return the port the client's OSA listens on, 0 until the client has told it.
	 */
	public int getOsaPort();

	/**
	 * Stops the client from any thread: its sessions are closed and the client ends with the
	 * message after a grace period.
	 */
	public void signalAndStopMT(String disposalMsg);
}

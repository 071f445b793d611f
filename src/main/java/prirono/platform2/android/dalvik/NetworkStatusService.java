package prirono.platform2.android.dalvik;

/**
 * Implemented by the app: gives the current network status of the device and tells the listeners
 * of every change.
 */
public interface NetworkStatusService{

	/**
	 * @return the current network status.
	 */
	public NetworkStatus getNetworkStatus();

	/**
	 * Adds a listener that is told of each new status.
	 */
	public void addListener( NetworkEventListener listener );

	/**
	 * Removes a listener added before; it is told of no more statuses.
	 */
	public void removeListener( NetworkEventListener listener );
}

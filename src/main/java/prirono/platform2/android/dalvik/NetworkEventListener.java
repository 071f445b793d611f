package prirono.platform2.android.dalvik;

/**
 * Told of each new network status of the device.
 */
public interface NetworkEventListener{

	/**
	 * Called from any thread with the new status.
	 */
	public void newStatus( NetworkStatus status );
}

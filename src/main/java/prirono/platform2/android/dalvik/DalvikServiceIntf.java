package prirono.platform2.android.dalvik;

/**
 * The service that serves one connection of the native client to the Dalvik XML port.
 */
public interface DalvikServiceIntf{

	/**
	 * Sets up the XML exchange over the connection.
	 */
	public void onStart();
}

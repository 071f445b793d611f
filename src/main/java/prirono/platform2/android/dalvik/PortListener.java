package prirono.platform2.android.dalvik;

import prirono.IntHandler;

/**
 * Stores the reported port, then notifies the user callback.
 */
public class PortListener implements IntHandler{

	final DalvikClient client;

	PortListener( DalvikClient client ){
		this.client=client;
	}	
	@Override
	public void handle(int port) {
		// The port must be set before the callback so the callback can read it.
		client.setOsaPort(port);
		client.getCallback().run();
	}
}

package prirono.platform2.android.dalvik;

import prirono.syncexec2.Signal;

/**
 * Notifies all listeners, then ends the client after a 10 s delay.
 */
public class ShutdownTask implements Runnable{

	final DalvikClient client;
	private final String disposalMsg;

	ShutdownTask( DalvikClient client, String disposalMsg ){
		this.client=client;
		this.disposalMsg=disposalMsg;
	}

	@Override
	public void run(){
		client.getListeners().fireAll();

		client.scheduleTimeout(10000L, client.createCallback(new Signal(disposalMsg)));
	}


}

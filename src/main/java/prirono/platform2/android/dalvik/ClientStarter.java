package prirono.platform2.android.dalvik;

import prirono.client.XmlExchange;

/**
 * Runs after the socket completes and starts the XML exchange.
 */
public class ClientStarter implements Runnable{
	final DalvikService owner;
	private final XmlExchange xml;

	ClientStarter( DalvikService owner, XmlExchange xml ){
		this.owner=owner;
		this.xml=xml;
	}

	public void run(){
		// stop must come before start2, which requires the exchange to be finished.
		xml.stop();
		xml.start2();
	}
}

/*
 * Holds a value kept as a settings attribute and gets it back by casting that attribute.
 */
package prirono.client;

import prirono.AbstractSettings;
import prirono.AddressSet;

public final class InitialHttpReply {
    public final AddressSet content = null;

	// Looks up the instance registered under the key "InitialHttpReply".
	public static InitialHttpReply fromRegistry(AbstractSettings settings) {		
		return (InitialHttpReply)settings.getAttribute("InitialHttpReply");
	}

	/**
	 * Runs the same lookup and cast as fromRegistry, then discards the result and returns null.
	 */
	public static prirono.util.xml.XmlNodeBase fromRegistryXml(AbstractSettings settings) {		
		fromRegistry(settings);
		return null;
	}

}

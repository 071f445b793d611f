package prirono.playback;

import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.xml.XmlNodeBase;

/**
 * This interface combines the listeners of one stream player with a callback
 * for XML events.
 */
public interface PlayerEventListener extends StreamPlayerListener, MultiStreamInfoListener,
		StreamConfigurationListener, UMetaDataListener, TimeInfoListener, StreamInfoListener
{

	/**
	 * Called for an XML event.
	 * 
	 * @param event
	 *            name of the event.
	 * @param node
	 *            XML node
	 */
	public boolean onXmlEvent(String event, XmlNodeBase node);

}

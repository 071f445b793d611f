/*
 * Builds live time information from an XML time node, marked live, with the play position read
 * from the "current" attribute.
 */
package prirono.playback;

import prirono.util.AttributeParser;
import prirono.util.xml.XmlNodeBase;

/**
 * Time information for live content.
 * <p>
 * This class extends {@link TimeInfo}.
 * 
 * @see TimeInfo
 */
public final class TimeInfoLive extends TimeInfo
{
	public final long lastFrame;
	public final long maxLive;
	public final long currentdownloaded;

	protected TimeInfoLive(final long wallClock, final XmlNodeBase timeNode)
	{
		super(true, wallClock, AttributeParser.getLongAttribute(timeNode, "current", -1L));

		// -1L is the default passed for each attribute, so a node without "lastframe" leaves
		// lastFrame at -1.
		this.lastFrame = AttributeParser.getLongAttribute(timeNode, "lastframe", -1L);
		this.maxLive = AttributeParser.getLongAttribute(timeNode, "maxlive", -1L);
		this.currentdownloaded = AttributeParser.getLongAttribute(timeNode, "currentdownloaded", -1L);
	}
}

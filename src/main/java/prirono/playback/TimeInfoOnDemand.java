package prirono.playback;

import prirono.util.AttributeParser;
import prirono.util.xml.XmlNodeBase;

/**
 * Time information for ondemand content.
 * <p>
 * This class extends {@link TimeInfo}.
 * 
 * @see TimeInfo
 */
public final class TimeInfoOnDemand extends TimeInfo
{
	public final long startTime;
	public final long endTime;

	public final long promilleOffset;
	public final long skippedBytes;
	public final long mediaIndex;
	public final long mediaSize;
	public final long fileSize;
	public final long byteOffset;
	public final long headerSize;
	public final long writtenBytes;

	protected TimeInfoOnDemand(final long wallClock, final XmlNodeBase timeNode)
	{
		// On-demand reads "currenttime", where live reads "current". A missing attribute gives -1.
		super(false, wallClock, AttributeParser.getLong(timeNode, "currenttime", -1L));

		// Every field defaults to -1 when its attribute is absent. Check for -1 before doing
		// arithmetic with it.
		this.startTime = AttributeParser.getLong(timeNode, "starttime", -1L);
		this.endTime = AttributeParser.getLong(timeNode, "endtime", -1L);

		// The per-thousand offset is read from the short attribute name "pm".
		this.promilleOffset = AttributeParser.getLong(timeNode, "pm", -1L);
		this.skippedBytes = AttributeParser.getLong(timeNode, "skippedbytes", -1L);
		this.mediaIndex = AttributeParser.getLong(timeNode, "mediaindex", -1L);
		this.mediaSize = AttributeParser.getLong(timeNode, "mediasize", -1L);
		this.fileSize = AttributeParser.getLong(timeNode, "filesize", -1L);
		this.byteOffset = AttributeParser.getLong(timeNode, "byteoffset", -1L);
		this.headerSize = AttributeParser.getLong(timeNode, "headersize", -1L);
		this.writtenBytes = AttributeParser.getLong(timeNode, "writtenbytes", -1L);
	}
}

/*
 * Builds on-demand time information from an XML time node, marked not live, with the play position
 * read from "currenttime". Each remaining field copies one long attribute, and -1L is passed as
 * the default for every one.
 */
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
	/**
	 * Read from "starttime" and "endtime".
	 */
	public final long startTime;
	public final long endTime;

	/**
	 * Read from the short "pm" attribute; the other fields map to attributes named as their
	 * lowercase field names.
	 */
	public final long promilleOffset;
	/**
	 * Byte counts and offsets are parsed as long, so file sizes above the int range still fit.
	 */
	public final long skippedBytes;
	public final long mediaIndex;
	public final long mediaSize;
	public final long fileSize;
	public final long byteOffset;
	public final long headerSize;
	public final long writtenBytes;

	protected TimeInfoOnDemand(final long wallClock, final XmlNodeBase timeNode)
	{
		super(false, wallClock, AttributeParser.getLongAttribute(timeNode, "currenttime", -1L));

		this.startTime = AttributeParser.getLongAttribute(timeNode, "starttime", -1L);
		this.endTime = AttributeParser.getLongAttribute(timeNode, "endtime", -1L);

		this.promilleOffset = AttributeParser.getLongAttribute(timeNode, "pm", -1L);
		this.skippedBytes = AttributeParser.getLongAttribute(timeNode, "skippedbytes", -1L);
		this.mediaIndex = AttributeParser.getLongAttribute(timeNode, "mediaindex", -1L);
		this.mediaSize = AttributeParser.getLongAttribute(timeNode, "mediasize", -1L);
		this.fileSize = AttributeParser.getLongAttribute(timeNode, "filesize", -1L);
		this.byteOffset = AttributeParser.getLongAttribute(timeNode, "byteoffset", -1L);
		this.headerSize = AttributeParser.getLongAttribute(timeNode, "headersize", -1L);
		this.writtenBytes = AttributeParser.getLongAttribute(timeNode, "writtenbytes", -1L);
	}
}

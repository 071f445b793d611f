/*
 * Base of the runtime-specific services. Subclasses must supply exception logging, and the rest
 * have defaults: wall-clock time, an NA no-time text, system info from OctoThread.dumpThreads, and
 * null for thread dumps, metrics and the two factories.
 */
package prirono.platform;

import prirono.ChannelInfo;
import prirono.ConnectionFactory;
import prirono.OctoThread;
import prirono.StreamFactory;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNodeBase;

public abstract class Platform
{
	public abstract void logException(TextAppender stringBuilder,
			Throwable throwable);

	public String getThreadDump(Thread thread)
	{
		return null;
	}

	public String getSystemInfo()
	{
		return OctoThread.dumpThreads();
	}

	public String getNoTimeText()
	{
		return "NA";
	}

	public long getTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public String getTimeSourceName()
	{
		return "System.currentTimeMillis()";
	}

	public StreamFactory createHandler()
	{
		return null;
	}

	public ChannelInfo getMetrics()
	{
		return null;
	}
	
	public ConnectionFactory createStream(XmlNodeBase params, int seqNr)
	{
		return null;
	}
}

/*
 * Static facade that forwards each call to the Platform chosen by JdkBinder, captured once when
 * this class initializes. Besides delegating, it builds a one-line bracketed platform description
 * from two metric sources and reports the VM vendor and version from system properties.
 */
package prirono.platform;

import prirono.ChannelInfo;
import prirono.ConnectionFactory;
import prirono.StreamFactory;
import prirono.ValueFormatter;
import prirono.util.CharArrayBuilder;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNodeBase;

public final class PlatformInfo
{
	private static final Platform platform = JdkBinder.getPlatform();

	public static void logException(TextAppender builder, Throwable error)
	{
		platform.logException(builder, error);
	}

	public static String getThreadDump(Thread thread)
	{
		return platform.getThreadDump(thread);
	}
	
	public static String getPlatformDescription()
	{
		CharArrayBuilder builder;
		
		builder = new CharArrayBuilder();
		
		builder.appendChar2('[');
		
		{
			ChannelInfo platformInfo;
			// The configuration source adds only its first entry, as name.entry=value, and only
			// when it exists and is not empty.
			platformInfo = prirono.platform2.Platform.getInstance().getConfiguration();
			if (platformInfo != null && platformInfo.getCount() > 0)
			{
				builder.append(platformInfo.getName2()).appendChar('.');
				builder.append(platformInfo.getNameAt(0)).appendChar('=');
				builder.append(ValueFormatter.format(platformInfo.getEndOffset(0), (int)platformInfo.getStartOffset(0)));
				builder.append(" | ");
			}
		}
		
		{
			ChannelInfo sics = platform.getMetrics();
			if (sics != null)
			{
				builder.append(sics.getName2());
				
				{
					String separator;
					int count;
					
					separator = ": ";
			
					count = sics.getCount();
					// Two readable entries give something like [jdk: heap.used=..., heap.max=...].
					// The first kept entry takes the colon separator and later ones take a comma.
					for (int i = 0; i < count; i++)
					{
						String name = sics.getNameAt(i);
						if (name != null)
						{
							long startOffset = sics.getStartOffset(i);
							// entries with flag 0x40000 are left out of the description
							if ((startOffset & 0x40000L) == 0)
							{
								long val = sics.getEndOffset(i);
								// Long.MIN_VALUE marks a value the source could not read, such as
								// a null MemoryUsage in JdkMetricSource, so the entry is dropped.
								if (val != Long.MIN_VALUE)
								{
									builder.append(separator).append(name).appendChar('=');
									builder.append(ValueFormatter.format(val, (int)startOffset));
									separator = ", ";
								}
							}
						}
					}
				}
			}
			else
			{
				// Without metrics, the platform object's text is used in their place.
				builder.appendObject(platform);
			}
		}
		
		builder.append("]");
		
		return builder.toString();
	}
	
	public static String getVmVersion()
	{
		return (new StringBuilder()).append(System.getProperty("java.vendor")).append(" ")
				.append(System.getProperty("java.version")).toString();
	}

	public static String getNoTimeText()
	{
		return platform.getNoTimeText();
	}

	public static String getSystemInfo()
	{
		return platform.getSystemInfo();
	}

	public static StreamFactory createHandler()
	{
		return platform.createHandler();
	}

	public static ConnectionFactory createStream(XmlNodeBase params, int p)
	{
		return platform.createStream(params, p);
	}

	public static long getTimeMillis()
	{
		return platform.getTimeMillis();
	}

	public static String getTimeSourceName()
	{
		return platform.getTimeSourceName();
	}

	public static String identity(String text)
	{
		return text;
	}
}

/*
 * Platform built on java.lang.management, which JdkBinder picks for 1.5 and for unknown versions.
 * Its static initializer loads the memory MXBean and the collector beans into static fields that
 * JdkMetricSource reads, and getMetrics offers that source only when the memory bean is usable.
 * Time is measured with System.nanoTime from a start value taken at construction. System info is a
 * dump of every live thread with full stacks.
 */
package prirono.platform;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import prirono.ChannelInfo;
import prirono.Log;

public class f extends StandardPlatform
{
	static final MemoryMXBean memoryBean;
	static GarbageCollectorMXBean[] gcBeans;
	private long startNanos;
	private long lastNanos;
	
	static
	{
		MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
		
		if (mb == null)
		{
			Log.log("Could not load memorymxbean", 5, "JDK15");
		}
		else
		{
			try
			{
				// Probe call: if the runtime throws UnsupportedOperationException here, the memory
				// bean is disabled and the collector list is never loaded.
				mb.getNonHeapMemoryUsage();
			}
			
			catch (UnsupportedOperationException e)
			{
				Log.log("memorymxbean threw UnsupportedOperationException. It is disabled.", 5,
						"JDK15");
				mb = null;
			}
		}
		
		memoryBean = mb;
		
		List<GarbageCollectorMXBean> list = mb == null ? null : ManagementFactory
				.getGarbageCollectorMXBeans();
		
		// An empty array instead of null keeps the length checks and loops in JdkMetricSource
		// working when no beans are available.
		if (list == null)
		{
			gcBeans = new GarbageCollectorMXBean[0];
		}
		else
		{
			gcBeans = new GarbageCollectorMXBean[list.size()];
			list.toArray(gcBeans);
		}
	}
	
	public f()
	{
		// As in e, a start reading below this threshold becomes 0, and times then count from the
		// nanoTime origin.
		if ((this.startNanos = System.nanoTime()) < 1152921504606846976L)
		{
			this.startNanos = 0;
		}
	}
	
	@Override
	public final String getNoTimeText()
	{
		return String.valueOf(ManagementFactory.getRuntimeMXBean().getInputArguments());
	}
	
	@Override
	public final long getTimeMillis()
	{
		this.lastNanos = (System.nanoTime() - this.startNanos);
		return this.lastNanos / 1000000L;
	}
	
	@Override
	public final String getTimeSourceName()
	{
		return (new StringBuilder()).append("System.nanoTime(last=").append(this.lastNanos).append(",now=")
				.append(System.nanoTime() - this.startNanos).append(")").toString();
	}
	
	@Override
	public final ChannelInfo getMetrics()
	{
		if (memoryBean == null)
		{
			return null;
		}
		
		return new JdkMetricSource();
	}
	
	@Override
	public final String getThreadDump(Thread thread)
	{
		StackTraceElement[] stackTraceElements = thread.getStackTrace();
		StringBuffer output = new StringBuffer();
		
		output.append("Stacktrace for thread: ").append(thread.getName())
				.append('(').append(thread.getId()).append(')').append(" in state ")
				.append(thread.getState()).append(" with (Java) priority ")
				.append(thread.getPriority()).append('\n');
		
		output.append(formatStackTrace(stackTraceElements));
		
		return output.toString();
	}
	
	@Override
	public final String getSystemInfo()
	{
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		
		// Integer.MAX_VALUE asks for the full stack depth. Infos come back null for threads that
		// ended between the two calls, and formatThreadInfos skips those.
		return formatThreadInfos(mxBean.getThreadInfo(mxBean.getAllThreadIds(),
				Integer.MAX_VALUE));
	}
	
	/**
	 * Format {@link ThreadInfo}
	 */
	public static String formatThreadInfo(ThreadInfo info)
	{
		StringBuffer output = new StringBuffer();
		
		output.append("Thread: ").append(info.getThreadName())
				.append('(').append(info.getThreadId()).append(")\n");
		
		output.append(" Waiting for: ").append(info.getLockName()).append(" owned by ")
				.append(info.getLockOwnerName()).append('(').append(info.getLockOwnerId())
				.append(")\n");
		
		output.append(" State: ").append(info.getThreadState()).append('\n');
		
		output.append(" Stacktrace:\n")
				.append(formatStackTrace(info.getStackTrace())).append('\n');
		
		return output.toString();
	}
	
	private static String formatThreadInfos(ThreadInfo[] pInfos)
	{
		StringBuffer output = new StringBuffer();
		
		for (int i = 0; i < pInfos.length; i++)
		{
			ThreadInfo info = pInfos[i];
			
			if (info != null)
			{
				output.append(formatThreadInfo(info));
			}
		}
		
		return output.toString();
	}
	
	public static String formatStackTrace(StackTraceElement[] elements)
	{
		// 64 chars per frame is only the starting capacity, and the buffer grows as needed. Two
		// frames yield two lines, each a tab, at, the frame text and a newline.
		StringBuffer stringbuffer = new StringBuffer(64 * elements.length);
		
		for (int i = 0; i < elements.length; ++i)
		{
			stringbuffer.append("\tat ").append(elements[i]).append('\n');
		}
		
		return stringbuffer.toString();
	}
}

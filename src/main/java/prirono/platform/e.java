/*
 * Platform variant that JdkBinder picks for an Android vendor. Time comes from System.nanoTime,
 * measured from a start value taken at construction. It reports no no-time text and no system
 * info, and a thread dump lists one thread's header and frames.
 */
package prirono.platform;

public final class e extends StandardPlatform
{
	private long startNanos;
	private long lastNanos;
	
	public e()
	{
		// A start reading below this threshold is replaced by 0, so elapsed time then counts from
		// the nanoTime origin itself rather than from construction.
		if ((this.startNanos = System.nanoTime()) < 1152921504606846976L)
		{
			this.startNanos = 0;
		}
	}
	
	@Override
	public String getNoTimeText()
	{
		return null;
	}
	
	@Override
	public long getTimeMillis()
	{
		// lastNanos keeps the latest reading so getTimeSourceName can show it next to the current
		// one.
		this.lastNanos = (System.nanoTime() - this.startNanos);
		return this.lastNanos / 1000000L;
	}
	
	@Override
	public String getTimeSourceName()
	{
		return (new StringBuilder()).append("System.nanoTime(last=").append(this.lastNanos).append(",now=")
				.append(System.nanoTime() - this.startNanos).append(")").toString();
	}
	
	@Override
	public String getThreadDump(Thread thread)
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
	public String getSystemInfo()
	{
		return null;
	}
	
	public static String formatStackTrace(StackTraceElement[] elements)
	{
		StringBuffer stringbuffer = new StringBuffer(64 * elements.length);
		
		for (int i = 0; i < elements.length; ++i)
		{
			stringbuffer.append("\tat ").append(elements[i]).append('\n');
		}
		
		return stringbuffer.toString();
	}
}

/*
 * Exposes JVM memory and garbage-collector figures as an indexed list of named metrics, reading
 * the MXBeans held in static fields of f. Indices 0 to 5 cover heap and non-heap usage. From 6 on,
 * each collector takes two slots, count then time, and a pair of totals over all collectors may
 * follow. PlatformInfo casts getStartOffset to int for formatting and tests it for a skip flag,
 * while getEndOffset reads the live value, with Long.MIN_VALUE meaning unavailable.
 */
package prirono.platform;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;

import prirono.ChannelInfo;

public final class JdkMetricSource implements ChannelInfo
{
	public String getName2()
	{
		return "jdk";
	}
	
	/**
	 * With two collectors the count is 6 + 2 * 3 = 12: indices 6 to 9 are the per-collector pairs
	 * and 10 and 11 are the totals. One collector gives 8 with no total pair, and none gives only
	 * the six memory entries.
	 */
	public int getCount()
	{
		switch (f.gcBeans.length)
		{
		case 0:
			return 6;
			
		case 1:
			return 8;
			
		default:
			return 6 + 2 * (1 + f.gcBeans.length);
		}
	}
	
	public String getNameAt(int i)
	{
		switch (i)
		{
		case 0:
			return "heap.used";
			
		case 1:
			return "heap.max";
			
		case 2:
			return "heap.committed";
			
		case 3:
			return "perm.used";
			
		case 4:
			return "perm.max";
			
		case 5:
			return "perm.committed";
			
		default:
			String suffix;
			int beanIndex;
		
			switch ((i - 6) % 2)
			{
			case 0:
				suffix = "count";
				break;
				
			case 1:
				suffix = "time";
				break;
				
			default:
				suffix = Integer.toString(i);
				break;
			}
			
			beanIndex = (i - 6) / 2;
			if (beanIndex < f.gcBeans.length)
			{
				return "gc." + f.gcBeans[beanIndex].getName() + '.' + suffix;
			}
			
			return "gc-total." + suffix;
		}
	}
	
	public long getStartOffset(int i)
	{
		switch (i)
		{
		case 0:
		case 3:
			return 4294967392L;
			
		case 1:
		case 2:
		case 4:
		case 5:
			return 96L;
			
		default:
			switch ((i - 6) % 2)
			{
			case 0:
				return 16L;
				
			case 1:
				return 48L;
				
			default:
				return 0L;
			}
		}
	}
	
	public long getEndOffset(int i)
	{
		MemoryUsage usage;
		int beanIndex;
		
		switch (i)
		{
		case 0:
		case 1:
		case 2:
			// memoryBean is used without a null check, which relies on f.getMetrics creating this
			// source only when the bean is non-null.
			usage = f.memoryBean.getHeapMemoryUsage();
			break;
			
		case 3:
		case 4:
		case 5:
			usage = f.memoryBean.getNonHeapMemoryUsage();
			break;
			
		default:
		
			beanIndex = (i - 6) / 2;
			switch ((i - 6) % 2)
			{
			case 0:
				if (beanIndex < f.gcBeans.length)
				{
					return f.gcBeans[beanIndex].getCollectionCount();
				}
				return totalGcCount();
				
			case 1:
				if (beanIndex < f.gcBeans.length)
				{
					return f.gcBeans[beanIndex].getCollectionTime();
				}
				
				return totalGcTime();
				
			default:
				return Long.MIN_VALUE;
			}
		}
		
		if (usage == null)
		{
			return Long.MIN_VALUE;
		}
		
		switch (i)
		{
		case 0:
		case 3:
			return usage.getUsed();
			
		case 1:
		case 4:
			return usage.getMax();
			
		case 2:
		case 5:
			return usage.getCommitted();
			
		default:
			throw new RuntimeException(Integer.toString(i));
		}
	}
	
	private static long totalGcCount()
	{
		long total;
		
		total = 0;
		for (GarbageCollectorMXBean bean : f.gcBeans)
		{
			// Negative results, which the JMX API returns when a figure is undefined, are left out
			// of the sum.
			long bm = bean.getCollectionCount();
			if (bm >= 0)
			{
				total += bm;
			}
		}
		
		return total;
	}
	
	private static long totalGcTime()
	{
		long total = 0;
		
		for (GarbageCollectorMXBean bean : f.gcBeans)
		{
			long bm = bean.getCollectionTime();
			if (bm >= 0)
			{
				total += bm;
			}
		}
		
		return total;
	}
}

package prirono.util;

import prirono.Assert;
import prirono.Clock;

/**
 * Aggregates values over a rolling window of time that is
 * divided into buckets.
 */
public final class RateSampler
{
	/**
	 * Aggregation type: sum up the data values in a rolling window.
	 */
	public static final int SUM = 1;
	
	
	/**
	 * Aggregation type: count the number of samples in a rolling window.
	 */
	public static final int SAMPLE_COUNT = 2;
	
	
	/**
	 * Aggregation type: measure the minimum of added data values in a rolling window.
	 */
	public static final int MIN = 4;
	
	
	/**
	 * Aggregation type: measure the maximum value of added data
	 * in a rolling window.
	 */
	public static final int MAX = 8;
	
	
	/**
	 * Aggregation type: measure the average.
	 * Data values divided by the number of samples in a rolling window.
	 */
	public static final int AVERAGE = 16;
	
	
	/**
	 * An aggregate for the total throughput.
	 */
	public static final int RATE = 32;
	
	
	/**
	 * Types of aggregation
	 */
	private final int types;
	
	
	/**
	 * The number of buckets
	 */
	private final int buckets;
	
	
	private final long[] bucketSums;
	
	private final long[] bucketSamples;
	
	private final long[] bucketMins;
	
	private final long[] bucketMaxs;
	
	
	/**
	 * The bucket we're currently filling
	 */
	private int index = 0;
	

	/**
	 * The time span covered by each bucket
	 */
	private final long bucketSpan;


	/**
	 * The total time span covered by all buckets
	 */
	private final long window;


	/**
	 * The time of the last record call
	 */
	private long lastTime;


	/**
	 * The time of the first recorded item
	 */
	private long minTime = Long.MAX_VALUE;


	/**
	 * The start time of the current bucket
	 */
	private long lastBucketEnd = Long.MIN_VALUE;

	
	/**
	 * The sum of all values in the window
	 */
	private long sum = 0;
	
	
	/**
	 * The number of samples processed
	 */
	private long sampleCount = 0;
	
	
	/**
	 * The value to return if no values have been recorded
	 */
	private long noValue = -1;
	
	
	/**
	 * Where to fetch the time
	 */
	private final Clock clock;
	
	
	/**
	 * @param clock the clock to use to query the time in miliseconds.
	 * @param types combined MIN, MAX, SUM, SAMPLE_COUNT, AVERAGE or RATE.
	 * @param buckets the number of buckets the window is divided into.
	 */
	public RateSampler(Clock clock, int types, long windowSize, int buckets)
	{
		Assert.notNull(clock);
		
		if(buckets <= 0)
			Assert.require(false, "Buckets must be positiv");
		
		this.clock=clock;
		
		// Average needs both sum and sample count, and rate needs sum, so those arrays are always
		// allocated for them.
		if((types & AVERAGE)!=0)
			types |= SAMPLE_COUNT | SUM;
		
		if((types & RATE)!=0)
			types |= SUM;
		
		if((types & SUM)!=0)
			bucketSums = new long[buckets];
		else bucketSums = null;
		
		if((types & SAMPLE_COUNT)!=0)
			bucketSamples = new long[buckets];
		else bucketSamples = null;
		
		if((types & MIN)!=0)
			bucketMins = new long[buckets];
		else bucketMins = null;
		
		if((types & MAX)!=0)
			bucketMaxs = new long[buckets];
		else bucketMaxs = null;
		
		this.types = types;
		
		this.buckets = buckets;
		
		// Span rounds up so buckets times span covers the window. Example: window 1000, 16 buckets
		// gives span 63, covering 1008.
		this.bucketSpan = (windowSize / buckets) + ((windowSize % buckets)==0 ? 0 : 1);
		
		this.window = windowSize;
		
		// Starting from lastBucketEnd Long.MIN_VALUE, every bucket is cleared and the first bucket
		// begins at time 0.
		advance(0);
	}
	
	
	public RateSampler(Clock clock, int types, long windowSize)
	{
		this(clock, types, windowSize, 16);
	}
	
	
	private int wrapIndex(int index)
	{
		// One add or subtract is enough for steps of plus or minus one; the modulo handles larger
		// offsets.
		if(index>=buckets)
			index-=buckets;
		if(index<0)
			index+=buckets;
		
		if(index>=0 && index<buckets)
			return index;
		
		return index % buckets;
	}
	
	
	/**
	 * Advances the buckets to the given time, clearing
	 * those that have been passed.
	 */
	public final void advance(long time)
	{
		// move to the next bucket and clear its contents
		int wraps=0;
		
		// Clears at most one full round of buckets; a larger jump in time needs no further
		// clearing.
		while(wraps<buckets &&
				time >= lastBucketEnd+bucketSpan)
		{
			index = wrapIndex(index + 1);
			
			if((types & SUM) !=0)
			{
				// Running totals subtract the reused bucket so sum and sampleCount always cover
				// the live buckets only.
				sum -= bucketSums[index];
				bucketSums[index] = 0;
			}
			
			if((types & SAMPLE_COUNT) !=0)
			{
				sampleCount-=bucketSamples[index];
				bucketSamples[index] =0;
			}
			
			if((types & MIN) !=0)
				bucketMins[index] = Long.MAX_VALUE;
			
			if((types & MAX) !=0)
				bucketMaxs[index] = Long.MIN_VALUE;
			
			lastBucketEnd += bucketSpan;

			wraps++;
		}
		
		// After a full round nothing remains in the window, so both totals must be zero.
		if(wraps==buckets)
		{
			// every bucket was cleared; restart at the given time
			lastBucketEnd=time;
			
			if(sum!=0 || sampleCount!=0)
				Assert.check(false, "Sum:"+sum+" Samples:"+sampleCount+" types:"+types);
		}
	}
	
	
	/**
	 * Records a value and a sample count at the given time.
	 */
	private final void recordAt(long time, long sum, long sampleCount)
	{
		advance(time);
		
		lastTime = time;

		if((types & SUM)!=0)
		{
			this.sum+=sum;
			bucketSums[index] += sum;
		}
		
		if((types & SAMPLE_COUNT)!=0)
		{
			this.sampleCount+=sampleCount;
			bucketSamples[index] += sampleCount;
		}
		
		// MIN and MAX compare the recorded value, not a per-bucket sum.
		if((types & MIN)!=0 && sum < bucketMins[index])
			bucketMins[index] = sum;
		
		if((types & MAX)!=0 && sum > bucketMaxs[index])
			bucketMaxs[index] = sum;
		
		minTime = Math.min(minTime, time);
	}
	
	
	/**
	 * Records a value at the current time.
	 */
	public final void recordValue(long sum)
	{
		record(clock.now(), sum);
	}
	
	
	/**
	 * Records a value at the given time.
	 */
	public final void record(long time, long sum)
	{
		recordAt(time, sum, 1);
	}
	
	
	/**
	 * Gets the rate per second
	 * as of the given time.
	 */
	public final long getRateAt(long time)
	{
		if((types & RATE)==0)
			Assert.check(false, "Type is not rate: " + types);
		
		advance(time);

		// The divisor is the covered time: full past buckets plus the elapsed part of the current
		// one; the factor 1000 gives per second with millisecond clocks.
		return 1000*sum / (bucketSpan*(buckets-1) + (time-lastBucketEnd));
	}


	public final long getRateOver(long duration, long time)
	{
		if((types & RATE)==0)
			Assert.check(false, "Type is not rate: " + types);

		advance(time);

		if(duration < lastBucketEnd - bucketSpan * (buckets-1))
			return 1000*sum / (bucketSpan*(buckets-1) + (time-lastBucketEnd));

		// The divisor never drops below one bucket span, avoiding division by zero.
		return 1000*sum / Math.max(bucketSpan, (time-duration));
	}


	public final long getRateSince(long time)
	{
		return getRateOver(minTime, time);
	}


	public final long getRate()
	{
		return getRateAt(clock.now());
	}


	/**
	 * Gets the average calculated as of a given time
	 */
	public final long getAverageAt(long time)
	{
		if((types & AVERAGE)==0)
			Assert.check(false, "Type is not average: "+types);
			
		advance(time);

		if(sampleCount==0)
			return noValue;
		
		return (sum) / (sampleCount);
	}
	
	
	/**
	 * Gets the average as of the current time.
	 */
	public final long getAverage()
	{
		return getAverageAt(clock.now());
	}
	
	
	/**
	 * Returns the sum over the window as of the given time.
	 */
	public final long getSumAt(long time)
	{
		if((types & SUM)==0)
			Assert.check(false, "Type is not sum: "+types);
			
		advance(time);

		return sum;
	}


	public final long getSamplesAt(long time)
	{
		if((types & SAMPLE_COUNT)==0)
			Assert.check(false, "Type is not samples: "+types);
			
		advance(time);

		return sampleCount;
	}


	public final long getSampleCount()
	{
		return getSamplesAt(clock.now());
	}
	
	
	/**
	 * Returns the minimum value within the window.
	 */
	public final long getMinAt(long time)
	{
		if((types & MIN)==0)
			Assert.check(false, "Type is not min: "+types);
			
		advance(time);
		
		long result = Long.MAX_VALUE;
		
		for(int i=0; i<buckets; i++)
		{
			long v = bucketMins[i];
			
			if(v < result)
				result = v;
		}
			
		// Cleared buckets hold Long.MAX_VALUE, so no samples gives noValue.
		return result==Long.MAX_VALUE ? noValue : result;
	}
	
	
	public final long getMaxAt(long time)
	{
		if((types & MAX)==0)
			Assert.check(false, "Type is not max: "+types);
			
		advance(time);
		
		long result = Long.MIN_VALUE;
		
		for(int i=0; i<buckets; i++)
		{
			long v = bucketMaxs[i];
			
			if(v > result)
				result = v;
		}
			
		return result==Long.MIN_VALUE ? noValue : result;
	}


	/**
	 * returns the string of all reported aggregates
	 * as of the current time.
	 */
	@Override
	public final String toString()
	{
		CharArrayBuilder str=new CharArrayBuilder(64);
		
		long now = clock.now();
		
		str.appendText("RateSampler(");
		
		if((types & RATE)!=0)
			str.appendText("rate").append('=').append(getRateSince(now)).append(',');
		
		if((types & AVERAGE)!=0)
			str.appendText("average").append('=').append(getAverageAt(now)).append(',');
		
		if((types & SUM)!=0)
			str.appendText("sum").append('=').append(getSumAt(now)).append(',');
		
		if((types & MIN)!=0)
			str.appendText("min").append('=').append(getMinAt(now)).append(',');
		
		if((types & MAX)!=0)
			str.appendText("max").append('=').append(getMaxAt(now)).append(',');
		
		// Drops the trailing comma; with no types it drops the opening parenthesis instead.
		str.dropLast(1).appendText(")");
		
		return str.toString();
	}


	public final void reset()
	{
		// Going back to Long.MIN_VALUE makes advance clear every bucket again.
		lastBucketEnd=Long.MIN_VALUE;
		minTime = Long.MAX_VALUE;

		advance(0);
	}
}

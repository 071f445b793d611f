package prirono.util;

import prirono.Clock;

/**
 * Measures throughput as tokens accrued over time.
 */
public final class Meter
{
	private long lastTime;
	
	/**
	 * The current burst of data available
	 */
	private long burst = 0;
	
	/**
	 * The accumulated number of tokens
	 */
	private long total = 0;
	
	/**
	 * The remaining fraction of rate due to rounding
	 */
	private int remainder;
	
	/**
	 * The rate at which tokens accrue
	 */
	private long rate;
	
	/**
	 * don't allow total to exceed this limit
	 */
	private long limit = 0;
	
	
	private final Clock clock;
	
	
	/**
	 * Constructs a rate meter
	 * @param unlimited if false, burst will be kept at 0.
	 * @param rate is the rate at which tokens accrue.
	 * @param limit is the maximum total amount of data allowed.
	 */
	public Meter(Clock clock, long rate, boolean unlimited, long limit)
	{
		this.clock=clock;
		this.rate = rate;
		this.limit = limit;
		
		if(unlimited)
			burst = Long.MAX_VALUE;
		
		// Starting an hour in the past lets the first update accrue up to an hour of tokens,
		// capped by limit.
		lastTime = -3600000;
	}
	
	public void update(long now)
	{
		if(lastTime == now)
			return;
		
		long delta1 = (now-lastTime)*rate;
		
		long delta;
		
		// Detects overflow of (now-lastTime)*rate by dividing back; a negative or inconsistent
		// product saturates delta to Long.MAX_VALUE.
		if(rate!=0 && !(delta1 >= 0 && delta1 / rate == now - lastTime))
			delta = Long.MAX_VALUE;
		else if((delta = delta1+remainder) < delta1)
			delta = Long.MAX_VALUE;
		
		lastTime = now;
		
		// Rate is in units per 8000 time units; the leftover below 8000 carries into the next
		// update. Example: delta 20000 gives 2 tokens and remainder 4000.
		remainder = (int) (delta % 8000);
		
		delta /= 8000;
		
		// The second test catches wraparound of delta + total; both cases clamp total to limit,
		// never below zero added.
		if (delta + total >= limit || delta + total < total)
		{
			delta = Math.max(0, limit - total);
			remainder = 0;
		}
		
		// the whole burst is used up
		if (delta >= burst)
		{
			total += burst;
			burst = 0;
			remainder = 0;
		}
		// only part of the burst is used; an unlimited burst stays unlimited
		else
		{
			total += delta;
			
			if(burst!=Long.MAX_VALUE)
				burst -= delta;
		}
	}
	
	public void updateNow()
	{
		update(clock.now());
	}
	
	/**
	 * Removes total bytes from the counter.
	 */
	public void consume(long total)
	{
		this.total -= total;
	}
	
	
	/**
	 * Sets the accumulated total.
	 */
	public void setTotal(long total)
	{
		this.total = total;
	}
	
	
	/**
	 * Returns the accumulated total.
	 */
	public long getTotal()
	{
		return total;
	}
}

package prirono;

import prirono.syncexec2.Signal;

/**
 * A counter whose value is reported to the aggregators of its scheduler.
 */
public final class SharedCounter extends Sample implements ThrottleControl
{
    /** 
     * Entry in the counter array of the scheduler, or -1 if the value is not reported.
     */    
    final int index;

    /*
     * Using Long.MIN_VALUE as undefined here 
     */
    long value = Long.MIN_VALUE;

    /**
     * Aggregators to which we report the counter value.
     */
    SampleAggregator[] children;

    public void setCounter(long value)
    {
        // Long.MIN_VALUE means undefined, so it cannot be stored as a real value.
        if (value == Long.MIN_VALUE)
        {
            Assert.expect
            (
                false, 
                "Cannot set counter to value -9223372036854775808 since that is used for undefined"
            );
        }
        this.value = value;
        // Only reported counters push updates, and nothing is pushed while the sample is
        // suspended.
        if (index != -1 && !suspended)
        {
            for (int ix = 0; ix < children.length; ix++)
            {
                children[ix].update(index, value);
            }
        }
    }

    public void addToCounter(long increase)
    {
        // An undefined counter starts from 0 before the increase is added. This keeps
        // Long.MIN_VALUE out of the sum.
        if (value == Long.MIN_VALUE)
        {
            setCounter(0);
        }
        setCounter(value + increase);
    }

    /**
     * Dump the current counter value into all aggregating sample components.
     */
    public void flushCounter()
    {
        // The children must be set, which only happens when flag 0x200000000 is clear, or this
        // throws.
        for (int ix = 0; ix < children.length; ix++)
        {
            children[ix].flush(index, value);
        }
    }

    public void onAbort(Signal reason)
    {
        // Only the first successful detach frees the index, so the pool slot is released once.
        if (!super.detach()) {return;}
        else if (index != -1 && !scheduler.indexPool.isAllocated(index))
        {
            Assert.expect(false, String.valueOf(index));
        }
    }

    /**
     * Creates a new shared counter. Depending on the flags, the counter is reported
     * to the aggregators of the scheduler.
     * @param initialValue initial counter value
     */
    SharedCounter(long flags, CompoundName source, TimerScheduler context, long initialValue, Object[] params)
    {
        super(flags, source, context, params);
        this.value = initialValue;
        // With flag 0x200000000 the counter has no children and no index. With only 0x100000000
        // set it gets an index and reports its starting value right away.
        if ((flags & UNREGISTERED) != 0L)
        {
            index = -1;
        }
        else
        {
            children = scheduler.aggregators;
            if ((flags & 0x100000000L) != 0L)
            {
                index = scheduler.indexPool.allocate();
                flushCounter();
            }
            else {index = -1;}
        }
    }

    void flushTo(SampleAggregator handle)
    {
        if (index != -1)
        {
            handle.flush(index, value);
        }
    }
    

    /**
     * Write the current counter to the sink
     */
    @Override void writeTo(PacketHandler2 sink)
    {
        // only defined counters are written
        if (value != Long.MIN_VALUE) {sink.handle(key, new ByteSource(name, value, value, value));}
    }
}

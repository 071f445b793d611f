/*
 * Keeps per-index minimum and maximum arrays sized by the universe of the CounterSystem's
 * listeners, growing both to the current universe size when an index falls outside.
 */
package prirono;

/**
 * Per-index minimum and maximum of recorded values.
 */
public final class TimeTable
{    
    private CounterSystem universe;
    long[] mins;
    long[] maxs;

    private final void ensureCapacity(int max)
    {
        if (max >= mins.length) {
            long[] min = new long[this.universe.listeners.getUniverse()];
            long[] max2 = new long[this.universe.listeners.getUniverse()];
            // Growing only helps if the universe itself has grown past the index; otherwise the
            // assertion fails.
            if (max >= min.length) {
                Assert.check(false , "Idx was " + max + " while universe is " + this.universe.listeners.getUniverse());
            }
            System.arraycopy(mins, 0, min, 0, mins.length);
            System.arraycopy(maxs, 0, max2, 0, maxs.length);
            mins=min;
            maxs=max2;
            if (max >= mins.length) Assert.check(false, "idx " + max + " lmin " + mins.length);
        }
    }

    final void record(int idx, long value)
    {
        this.ensureCapacity(idx);
        // New slots hold 0, so unless setValue reset the slot first, recording 5 leaves min at 0
        // and recording -5 leaves max at 0.
        this.mins[idx] = Math.min(mins[idx], value);
        this.maxs[idx] = Math.max(maxs[idx], value);
    }

    public TimeTable(CounterSystem universe)
    {
        this.universe = universe;
        mins = new long[this.universe.listeners.getUniverse()];
        maxs = new long[this.universe.listeners.getUniverse()];
    }

    public void setValue(int idx, long value)
    {
        this.ensureCapacity(idx);
        // Long.MIN_VALUE empties the slot: min at Long.MAX_VALUE and max at Long.MIN_VALUE, so the
        // next record sets both.
        if (value == Long.MIN_VALUE) {
            mins[idx] = Long.MAX_VALUE;
            maxs[idx] = Long.MIN_VALUE;
        }
        else maxs[idx] = mins[idx] = value;
    }
}

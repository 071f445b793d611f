/*
 * Turns consumed amounts into a rate on a shared counter. A RateSampler measures the rate, and a
 * tick task is registered on the timer at construction. dispatch stops the counter and removes
 * that task.
 */
package prirono;

import prirono.util.RateSampler;

public final class ThrottledStream2
    extends prirono.syncexec2.AbstractShutdownHandler
    implements ThrottleControl
{
    private RateSampler buffer;
    private SharedCounter output;
    private boolean bitMode;

    private long total = 0;

    private TimerScheduler clock;

    ThrottledStream2(TimerScheduler clock, SharedCounter output,
                    int mindata, int maxdata, boolean bitMode, Clock timeSource)
    {
        this.buffer = new RateSampler(timeSource, RateSampler.RATE, mindata, maxdata);
        this.output = output;
        this.bitMode = bitMode;
        this.clock = clock;
        clock.addRunnable(tickTask);
    }

    public void consume(long amount)
    {
        total += amount;
        // A negative amount resets the sampler instead of being recorded; total still takes it.
        if (amount < 0)
            buffer.reset();
        else {
            /* publish the rate both before and after recording the amount: */
            output.setCounter(buffer.getRate());
            // In bit mode each amount counts eight times, e.g. 100 is recorded as 800.
            buffer.recordValue(bitMode ? amount<<3 : amount);
            output.setCounter(buffer.getRate());
        }
    }

    public void setTotal(long value)
    {
        // Works by difference: with total 100, setTotal(150) records 50, while setTotal(40) passes
        // -60 and resets the sampler.
        consume(value-total);
    }

    private final Runnable tickTask = new TzNotifier(this);

    static SharedCounter getOutput(ThrottledStream2 stream)
    {
        return stream.output;
    }

    static RateSampler getBuffer(ThrottledStream2 stream)
    {
        return stream.buffer;
    }

    public void dispatch(prirono.syncexec2.Signal signal) 
    {
        output.stop(signal);
        clock.removeRunnable3(tickTask);
    }

    public void finish(prirono.syncexec2.Signal signal)
    {
        stop(signal);
    }

    public void notifyShutdown()
    {
        stop(prirono.syncexec2.Signal.NORMAL);
    }
}

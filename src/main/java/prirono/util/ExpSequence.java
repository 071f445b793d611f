package prirono.util;

import prirono.Assert;
import prirono.Log;

/**
 * A delay sequence that changes geometrically from a minimum towards a maximum value,
 * with random jitter added to each returned value.
 **/
public final class ExpSequence implements DelaySequence{

    /**
     * @param _jitterPercent The random extra delay added to returned values, as a percentage of the current value
     **/
    private ExpSequence(int _min, int _max, int _jitterPercent, double _factor) {
        // The factor is checked here because reset() divides by it.
        if (Double.isNaN(_factor) || Double.isInfinite(_factor)) {
            Assert.verify(false,"NaN/Inifite not allowed: " + _factor);
        }
        m_min = _min;
        m_max = _max;
        m_jitterPercent = _jitterPercent;
        m_factor = _factor;
        reset();
    }

    public static int stepsFor(int _initial, int _maxValue,  double _geometricMultiplier)  {
        // Truncated toward zero.
        return (int) ((_initial - _maxValue)/(1.0-_geometricMultiplier));
    }


    /**
     * Creates a sequence from start to end with the factor 1 - (start - end) / intermediates.
     **/
    public static ExpSequence ofDecay(int start, int end, int intermediates, int _jitterPercent) {
        // Example: start 1000, end 100, intermediates 10 gives 1 - 90 = -89.
        double factor  = 1 - ((double)start - end)/intermediates;
        if (Double.isNaN(factor) || Double.isInfinite(factor)) Assert.verify(false, start  + " " +  end + " " + intermediates); 

        ExpSequence seq = new ExpSequence(start, end, _jitterPercent, factor);
        return seq;
    }

    /**
     * Creates a sequence with the constant factor that goes from the start value to the end value
     * in the given number of steps.
     **/
    public static ExpSequence ofRatio(int _start, int _end, int _steps, int _jitterPercent) {
        // Example: 100 to 1600 in 4 steps gives factor 2: 100, 200, 400, 800, 1600.
        double ratio = (double) _end / (double)_start;
        double inv_step_nr = 1.0 /_steps;
        double factor = Math.pow(ratio, inv_step_nr);

        if (Double.isNaN(factor) || Double.isInfinite(factor)) {
            Assert.verify(false, _start  + " " +  _end + " " + _steps + "->" + ratio + " " + inv_step_nr + "==" + Double.doubleToRawLongBits(inv_step_nr)); 
        }
        ExpSequence seq = new ExpSequence(_start, _end, _jitterPercent, factor);
        return seq;
    }




    /** Resets the sequence to its start.
     **/
    public void reset() {m_current = m_min/m_factor;
    }

    public long getTimeoutMillis() {
        return m_next;
    }

    /**
     * Advances the sequence.
     * @return the new value with jitter added.
     **/

    public long getStartTime() {
        m_current *= m_factor;
        // Only capped from above, so a decaying sequence never stops at its max.
        if (m_current > m_max) m_current = m_max;
        int currentInt = (int) m_current;

        // A non-positive value would make randomInt fail, so it is replaced with 10000 clamped to
        // [min, max].
        if (currentInt <= 0) {
            Log.log("Unexpected condition:" + currentInt + " " + m_factor + " " + m_min + " " + m_max + "    " 
                     + m_jitterPercent    + " " +        m_current + " " + m_next, 5, "ExpSeq");
            m_current = 10000;
            m_current = Math.max(m_current,m_min);
            m_current= Math.min(m_current,m_max);
            currentInt = (int) m_current;

        }

        // currentInt follows the recovered value, so that step also gets
        // jitter. The product is int arithmetic and can overflow for large values.
        m_next = (long) (m_current + MathUtil.randomInt(currentInt) * m_jitterPercent / 100
                         );
        return m_next;
    }

    public boolean isExpired() {
        // Only true for increasing sequences that have reached the cap.
        return m_current >= m_max ? true: false;
    }

    /** Forgets the last value handed out, so the timeout reads 0 until the next advance. */
    public void resetTimeout() {
        m_next = 0;
    }

    /** Starts the growth over from the minimum. */
    public void resetFailures() {
        reset();
    }



    double m_current;


    final double m_factor;
    final int m_min, m_max;
    final int m_jitterPercent;
    long m_next;


    public static Provider createSequence(int _min, int _max, int _steps, int _jitter) {
        return  new ExpSequenceProvider( _min, _max,_steps, _jitter);
    }
}

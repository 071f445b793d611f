package prirono.util;

/**
 * A sequence where each value is the previous one times a factor plus an addend,
 * limited by a final value.
 **/
public final  class GeometricSequence implements DelaySequence {
    public boolean isExpired() {
        // Exact floating-point compare; it works because advance() clamps the value to the final
        // value.
        return (m_current == m_finalValue );
    }

    public double getCurrent() {return m_current;
    }
    public double advance() {
        double p = m_current;

        m_current *= m_multiFactor;
        m_current +=  m_addFactor;

        if (m_isIncreasing) 
            m_current = Math.min(m_current, m_finalValue);
        else 
            m_current = Math.max(m_current, m_finalValue);
        // Returns the value before advancing, so the first call gives the start.
        return p;
    }


    public long getTimeoutMillis() {
        return (long) getCurrent();
    }

    public long getStartTime() {
        return (long) advance();
    }

    public void reset() {m_current = m_start;}

    /** Back to the start value, which the timeout then reads. */
    public void resetTimeout() {
        reset();
    }

    /** Starts the sequence over from the start value. */
    public void resetFailures() {
        reset();
    }

    public GeometricSequence(int _start, double _multi, double _add, double _final) {
        m_start = _start;
        m_multiFactor = _multi;
        m_addFactor = _add;
        // The direction is fixed from the first step, e.g. start 100, factor 2, addend 0 gives 200
        // ≥ 100, so it is increasing.
        m_isIncreasing = _start * _multi + _add >= _start;
        m_finalValue = _final;

        reset();
    }


    double m_current;

    final double m_finalValue, m_start, m_multiFactor, m_addFactor;
    final boolean m_isIncreasing;

}

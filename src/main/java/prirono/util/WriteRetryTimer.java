package prirono.util;

import prirono.Clock;

/**
 * A retry timer whose delays come from a {@link DelaySequence}.
 *
 * When the timer has been stopped for at least the disable time, the sequence is reset.
 **/
public final class WriteRetryTimer implements Handle {

    /**
     * The timer starts disabled with the sequence reset.
     *
     * @param _useCurrentTime If set, setEnabled() records the current time;
     * otherwise start() records it.
     **/
    public WriteRetryTimer(ResultFactory _factory, 
                           Clock _clock, 
                           DelaySequence _values, 
                           long _disableTime,
                           boolean _useCurrentTime) {
        m_clock = _clock;
        m_factory = _factory;
        m_values = _values;
        m_disableTime = _disableTime;
        m_useCurrentTime = _useCurrentTime;

        initialize();
    }

    /**
     * Only a stopped (zombie) timer can expire; a disabled or running one never resets here.
     */
    private boolean expireIfDue() {
        // Reset the sequence once the timer has been stopped for at least the disable time.
        if ( m_state != STATE_ZOMBIE || m_clock.now()-m_disabledAt < m_disableTime) return false; 

        m_lastPut = Long.MIN_VALUE;
        m_values.reset();
        // Advances once after the reset, so the first timeout read afterwards is the start value.
        m_values.getStartTime(); 

        return true;
    }

    public void setEnabled(boolean _onlyDisabling) {

        // Calling it again while disabled keeps the recorded time and sequence.
        if (m_state == STATE_DISABLED) return;

        // When not expiring, a disabling call advances the sequence to the next delay.
        if (! expireIfDue() &&  _onlyDisabling) m_values.getStartTime();

        if (m_useCurrentTime) m_lastPut = (m_clock.now());
        m_state = STATE_DISABLED;
    }

    public long getTimestamp() {

        // Only a disabled timer has a due time; Math.max keeps the result at zero or above, and
        // with m_lastPut at Long.MIN_VALUE the sum wraps negative and becomes 0.
        return (m_state != STATE_DISABLED) ? Long.MAX_VALUE : Math.max(0, m_lastPut + m_values.getTimeoutMillis());
    }

    public void start() {

        expireIfDue();

        if (! m_useCurrentTime) m_lastPut = (m_clock.now());
        m_state = STATE_NORMAL;
    }

    /** 
     * Resets the sequence and disables the timer.
     **/
    public void initialize() {

        m_values.reset();
        m_state = STATE_DISABLED;
        m_lastPut = Long.MIN_VALUE;
    }

    public int getStatus() {  return m_state; }

    /**
     * Stops a started timer and records when it was stopped.
     **/
    public void stop() {

        // Only a started timer can be stopped, so m_disabledAt is never overwritten by repeated
        // stops.
        if (m_state != STATE_NORMAL) return;
        m_disabledAt = m_clock.now();
        m_state = STATE_ZOMBIE;
    }

    public @Override String toString() {
        if (m_disableTime == Long.MAX_VALUE) return m_values.toString();
        return "wr(" + m_disableTime +"," + m_values.toString() + ")";
    }

    public static ResultFactory createNamed(Provider _values, 
                                            long _disableTime,
                                            boolean _putSetsLastTime,
                                            String _name) {
        return new RetryTimerFactory(_values , _disableTime, _putSetsLastTime, _name);
    }

    public static ResultFactory create(Provider _values, long _disableTime, boolean _putSetsLastTime) {
        return createNamed(_values,_disableTime,_putSetsLastTime, null);
    }

    private final Clock m_clock;
    private long m_lastPut; 
    private int m_state;
    private final DelaySequence m_values;
    private ResultFactory m_factory;
    private final long m_disableTime;
    private boolean m_useCurrentTime;

    private long m_disabledAt;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_ZOMBIE = 1;
    private static final int STATE_DISABLED = 2;
}

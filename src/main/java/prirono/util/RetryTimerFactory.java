/*
 * Builds WriteRetryTimer handles sharing one configuration: each create call takes the delay
 * sequence from the Provider's getNode and passes the clock, disable time and the flag that makes
 * setEnabled rather than start record the time.
 */
package prirono.util;

import prirono.Clock;

public final  class RetryTimerFactory implements ResultFactory 
{
    public RetryTimerFactory(Provider _values, 
                             long _disableTime,
                             boolean _putSetsLastTime, 
                             String _name) {
        m_keepTime = _putSetsLastTime;
        m_name = _name;
        m_values = _values;
        m_disableTime = _disableTime;
    }

    final Provider m_values;
    final long m_disableTime;
    private final boolean m_keepTime;
    private final String m_name;

    public Handle create(Clock c) {
        return new WriteRetryTimer(this, c, m_values.getNode(),  m_disableTime, m_keepTime);
    }

    public @Override String toString() {
        // Unnamed factories fall back to Object's toString.
        return m_name != null  ? m_name : super.toString();
    }

}

package prirono;

/**
 * The limits a shaped stream measures its traffic against: a rate per time unit, a burst
 * ceiling, the allowance with or without burst, and the window after which credit is cleared.
 */
public interface Measurable {
    /** Bytes paid back per time unit. */
    int getMin();

    /** Extra credit a burst adds. */
    int getMax();

    /** The allowance, including the burst ceiling when base is set. */
    int getValue(boolean base);

    /** Time units after which all credit is cleared. */
    int getCount();
}

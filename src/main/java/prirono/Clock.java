package prirono;

/**
 * A source of the current time in milliseconds. SYSTEM reads the wall clock of this machine.
 */
public interface Clock {

	/**
	 * The wall clock of this machine.
	 */
	public static final Clock SYSTEM = new SystemClock2();

	/**
	 * Gets the current time.
	 *
	 * @return the current time in milliseconds
	 */
	long now();
}

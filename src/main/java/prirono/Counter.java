package prirono;

/**
 * A counter registered with a counter system: its registered name and the objects that set it.
 */
public abstract class Counter extends CounterRecord {

	/**
	 * The name the counter is registered under.
	 */
	CompoundName name;

	/**
	 * The objects that set the counter, or null.
	 */
	Object[] owners;
}

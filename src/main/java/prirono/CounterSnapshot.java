package prirono;

/**
 * The last values of the shared counters of a counter system, by counter index: the value
 * previously seen and the base value last flushed. Reports relative to these are made from it.
 */
public final class CounterSnapshot implements Collector {

	/**
	 * How many counter indexes the snapshot holds.
	 */
	public static final int CAPACITY = 4096;

	final CounterSystem system;

	/**
	 * The value previously seen per counter index.
	 */
	final long[] previous = new long[CAPACITY];

	/**
	 * The value last flushed per counter index.
	 */
	final long[] base = new long[CAPACITY];

	public CounterSnapshot(CounterSystem system) {
		this.system = system;
	}

	public void update(int index, long value) {
		if (index >= 0 && index < CAPACITY) previous[index] = value;
	}

	public void flush(int index, long value) {
		if (index >= 0 && index < CAPACITY) previous[index] = base[index] = value;
	}
}

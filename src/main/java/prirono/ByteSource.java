package prirono;

/**
 * A reported counter value: the kind of counter, the value reported before, the base value and
 * the current value, taken now.
 */
public final class ByteSource extends TimedValue {

	public final CompoundName type;

	public final long previous;

	public final long base;

	public final long value;

	public ByteSource(CompoundName type, long previous, long base, long value) {
		super(System.currentTimeMillis());
		this.type = type;
		this.previous = previous;
		this.base = base;
		this.value = value;
	}

	public String toString() {
		return type + "=" + value + " (previous " + previous + ", base " + base + ")";
	}
}

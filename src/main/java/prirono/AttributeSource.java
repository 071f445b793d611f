package prirono;

/**
 * Takes timed values by their compound name.
 */
public interface AttributeSource {

	void handle(CompoundName name, TimedValue value);
}

package prirono;

/**
 * A counter value that can be reported: the key it is reported under, the name of its type, and
 * how it writes itself to a receiver.
 */
public abstract class CounterRecord {

	/**
	 * The name the value is reported under.
	 */
	CompoundName key;

	/**
	 * The name of the kind of counter.
	 */
	CompoundName type;

	/**
	 * Writes the value to the receiver.
	 */
	abstract void writeTo(PacketHandler2 sink);

	/**
	 * Sends the value to the receiver.
	 */
	public final void sendTo(PacketHandler2 sink) {
		writeTo(sink);
	}
}

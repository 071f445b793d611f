package prirono;

/**
 * Makes the time source used when no time server is asked: the wall clock of this machine.
 */
public final class DefaultSourceFactory {

	public DefaultSourceFactory() {
	}

	/**
	 * Makes the time source of a session.
	 */
	public Encoder createFor(AbstractSettings settings) {
		return new WallClockSource();
	}

	/**
	 * A time source reading the wall clock; it is ready from the start.
	 */
	static final class WallClockSource extends Encoder {

		public long getTimestamp() {
			return System.currentTimeMillis();
		}

		public void start() {
		}

		public String toString() {
			return "wall clock";
		}
	}
}

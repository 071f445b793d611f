package prirono;

/**
 * Passes the value taken from the stream's buffer to the stream's output.
 */
public class TzNotifier implements Runnable {
	/**
	 * Creates a new instance.
	 * @param stream the parent stream
	 */
	TzNotifier(final ThrottledStream2 stream) {
		this.stream = stream;
	}

	/**
	 * Each run takes one value from the buffer and writes it to the output.
	 */
	public void run() {
		ThrottledStream2.getOutput(this.stream).setCounter(
				ThrottledStream2.getBuffer(this.stream).getRate());
	}

	/**
	 * The parent stream.
	 */
	final ThrottledStream2 stream;
}

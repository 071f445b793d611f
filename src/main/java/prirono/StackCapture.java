package prirono;

/**
 * Holds the stack of the thread that created it, so a log entry can show where it was logged from.
 */
public final class StackCapture extends Throwable {

	public StackCapture() {
		super("Logged from");
	}
}

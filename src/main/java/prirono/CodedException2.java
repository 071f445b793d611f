package prirono;

/**
 * Base class for runtime exceptions that carry an error code.
 */
abstract public class CodedException2 extends RuntimeException {
	/**
	 * Returns the error code of an exception; always 5.
	 */
	static public int codeOf(Throwable e) {
		// The argument is not examined, so null also yields 5.
		return 5;
	}
}

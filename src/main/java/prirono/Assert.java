package prirono;

/**
 * Run-time checks. A failed hard check (check, verify, require, ensure, expect, isTrue, that,
 * checkValid, notNull, notEmpty) is logged as an error and thrown as an OctoRuntimeException; a
 * failed soft check (checkSoft, checkNonFatal, warn) is only logged and the caller goes on.
 */
public final class Assert {

	private static final String TAG = "assert";

	private Assert() {
	}

	public static void check(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void verify(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void require(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void ensure(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void expect(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void that(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void checkValid(boolean condition, String message) {
		if (!condition) fail(message);
	}

	public static void notNull(Object value) {
		if (value == null) fail("Unexpected null value");
	}

	public static void notNull(Object value, String message) {
		if (value == null) fail(message);
	}

	public static void notEmpty(String value) {
		if (value == null || value.length() == 0) fail("Unexpected empty string");
	}

	public static void checkSoft(boolean condition, String message) {
		if (!condition) report(message);
	}

	public static void checkNonFatal(boolean condition, String message) {
		if (!condition) report(message);
	}

	public static void warn(boolean condition, String message) {
		if (!condition) report(message);
	}

	/**
	 * Logs the failure with the stack of the caller and throws it.
	 */
	private static void fail(String message) {
		OctoRuntimeException failure = new OctoRuntimeException("Assertion failed: " + message);
		Log.log(failure, "Assertion failed: " + message, 5, TAG);
		throw failure;
	}

	/**
	 * Logs the failure with the stack of the caller; the caller continues.
	 */
	private static void report(String message) {
		Log.log(new OctoRuntimeException("Soft assertion failed: " + message), "Soft assertion failed: " + message, 5, TAG);
	}
}

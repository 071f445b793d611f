package prirono;

import prirono.util.ContextException;
import prirono.util.DateValue;
import prirono.util.OffsetDateTime;

/**
 * HTTP dates: writes a time in the form of RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT") and reads
 * a date header.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * The time, in milliseconds since the epoch, as an HTTP date in GMT.
	 */
	public static String formatHttpDate(long millis) {
		return new OffsetDateTime(millis, 0).format("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
	}

	/**
	 * Reads a date such as the value of a Date header; a date without a zone is taken as GMT.
	 */
	public static DateValue parseDate(String text) throws ContextException {
		return OffsetDateTime.parse(text, 0);
	}
}

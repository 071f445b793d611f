package prirono.util;

/**
 * Formats millisecond timestamps as UTC dates for log messages.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** The full date and time to the millisecond, e.g. "2013-10-01 11:40:36.144 +0000". */
    public static String toDateTimeString(long millis) {
        return new OffsetDateTime(millis, 0).format("yyyy-MM-dd HH:mm:ss.SSS ZZZZZ");
    }

    /**
     * The shortest form that loses nothing: seconds and milliseconds are left out when they are
     * zero, e.g. "2013-10-01 11:40 +0000".
     */
    public static String toSmartDateString(long millis) {
        return new OffsetDateTime(millis, 0).toString();
    }
}

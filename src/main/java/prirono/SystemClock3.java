package prirono;

import java.io.PrintWriter;
import java.io.StringWriter;

import prirono.platform.PlatformInfo;

/**
 * Static access to the system clocks and to process level actions.
 */
public final class SystemClock3 {

    private SystemClock3() {
    }

    /**
     * The current time of the platform's time source, in milliseconds.
     */
    public static long currentMillis() {
        return PlatformInfo.getTimeMillis();
    }

    /**
     * Wall clock time in milliseconds since the epoch.
     */
    public static long wallClockMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds of a monotonic clock; only differences are meaningful.
     */
    public static long monotonicMillis() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * The stack trace of t as text.
     */
    public static String stackTraceOf(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        t.printStackTrace(pw);
        pw.flush();
        return out.toString();
    }

    /**
     * Ends the process with the given status.
     */
    public static void exit(int status) {
        System.exit(status);
    }

    /**
     * Returns value, which must be positive.
     */
    public static long requirePositive(long value) {
        if (value <= 0) Assert.check(false, "Expected a positive value, got " + value);
        return value;
    }

    /**
     * Whether the process may write log output to its console (standard output); the log's
     * console sink is used only when this is true.
     */
    public static final boolean monotonic = true;
}

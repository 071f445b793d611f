package prirono;

import prirono.platform.PlatformInfo;
import prirono.util.SyncBoolean;

/**
 * The default uncaught exception handler for OctoThreads: logs the exception, starts the shutdown log and exits the process.
 */
public final class ThreadExceptionHandler {

    private static final SyncBoolean handling = new SyncBoolean(false);

    /**
     * Logs every failure, but only the first caller starts the shutdown log and exits the process.
     */
    public void uncaughtException(LogBase thread, Throwable e) {
        try {
            Log.logThrowable(e, "In OctoThread default uncaughtException handler", ErrorSeverity.levelOf(e), "octothread");

            // Only the first failing thread shuts down
            if (handling.getAndSetValue(true)) {
                return;
            }
            if (e instanceof OutOfMemoryError) {
                Log.log(PlatformInfo.getPlatformDescription(), 15, "octothread");
            }

            new LogBase("shutdownlog", shutdownAction).start();
        } catch (Throwable e2) {
            // If logging or starting the shutdown fails, the process exits at once.
            SystemClock3.exit(0);
        }

        // Give the shutdown log another 30 seconds...
        LogBase.yieldSlices(30000);

        SystemClock3.exit(0);
    }

    private static final ThrowingAction shutdownAction = new ShutdownAction2();

}

/*
 * Holds the fixed settings of one build as public static final constants: text tags, a long
 * timestamp and many on/off switches. Fields set from a literal are compile-time constants, so
 * javac copies their values into every class that reads them, and a changed value only takes
 * effect once those classes are recompiled. BuildStamp's no-argument constructor copies eight of
 * these values into a stamp object.
 */
package prirono.build;

public final class BuildFlags {

    /**
     * Build time as a long of milliseconds; BuildStamp reads it into when, and its toXml leaves
     * the WHEN entry out when the value is 0.
     */
    public static final long WHEN = 1380627636144L;

    /**
     * BRANCH through VUNIXDLL, except RECIPESHORTNAME, are each copied into the matching field of
     * a new BuildStamp and written out by its toXml.
     */
    public static final String BRANCH = "HEAD";

    public static final String WHO = "jdoe";

    public static final String JARNAME = "android-sdk";

    public static final String RECIPE = "android-sdk (dalvik)";

    /**
     * Not read by BuildStamp, so it never appears in a stamp's XML.
     */
    public static final String RECIPESHORTNAME = "android-sdk";

    public static final String VERSION = "131001A@head";

    public static final String VWINDOWSDLL = "121211B";

    public static final String VUNIXDLL = "1208140";

    /**
     * Because these booleans are constants, a test such as if (BuildFlags.MAYDEBUG) lets javac
     * drop the guarded block from the class file when the flag is false, so switching a flag also
     * means recompiling the code that tests it.
     */
    public static final boolean IS_BUILT = true;

    public static final boolean MAYDEBUG = false;

    public static final boolean OCTOJ2C = false;

    public static final boolean OCTOJ2C_WIN32 = false;

    public static final boolean OCTOJ2C_WINRT = false;

    public static final boolean OCTOJ2C_UNIX = false;

    public static final boolean OCTOJ2C_LINUX = false;

    public static final boolean OCTOJ2C_OSX = false;

    public static final boolean OCTOJ2C_IPHONE = false;

    public static final boolean OCTOJ2C_ANDROID = false;

    public static final boolean OCTOJ2C_UCLIBC = false;

    public static final boolean OCTOJ2C_SWF = false;

    public static final boolean OCTOJ2C_I386 = false;

    public static final boolean OCTOJ2C_PP = false;

    public static final boolean OCTOJ2C_SH4 = false;

    public static final boolean OCTOJ2C_MIPSEL = false;

    public static final boolean OCTOJ2C_ARMV5TE = false;

    public static final boolean OCTOJ2C_ARMV6 = false;

    public static final boolean OCTOJ2C_ARMV7A = false;

    public static final boolean OCTOJ2C_SIM = false;

    public static final boolean SERVER_FEATURES = true;

    public static final boolean ALLOW_VERSION_MISMATCH = false;

    public static final boolean LOTS_OF_COUNTERS = false;

    public static final boolean OPH = false;

    public static final boolean SWF = false;

    public static final boolean BUILT_AS_STANDALONE_SUA = false;

    public static final boolean BUILT_AS_SUA_WITH_PM = false;

    /**
     * A null initializer is not a constant expression, so unlike the other fields this one is not
     * inlined; readers load it at run time and get null.
     */
    public static final String BUILT_AS_SUA_WITH_PM_PMS = null;

    public static final boolean BUILT_AS_HUGIN_PM = false;

    public static final boolean HUGIN_ALLOWED = false;

    public static final boolean BUILT_AS_STANDALONE_PM = false;

    public static final boolean DALVIK_VM = true;

    public static final boolean STB_LINUX = false;

    public static final boolean BUILT_AS_CLIENT = false;

    public static final boolean SUPPORT_OCTOTIME = true;

    public static final boolean SUPPORT_DATAGRAMS = true;

    public static final boolean SUPPORT_INTERCOM2 = true;

    public static final boolean SUPPORT_LISTEN = true;

    public static final boolean SUPPORT_SEND_STRING = true;

    public static final boolean SUPPORT_PROXY_EXAMINER = true;

    public static final boolean DEBUG_PROXY_EXAMINER = false;

    public static final boolean SUPPORT_DUMMY_MEDIAPLAYER = true;

    public static final boolean OCTOMALLOC = false;

    public static final boolean SIMPLE_CLIENT = false;

    public static final boolean NO_SYSV_IPC = false;

    public static final boolean PROCESS_SHARED_WITH_USER = false;

    public static final boolean NO_LAUNCHER = false;

    public static final boolean DONT_RESTART_SUA = false;

    public static final boolean SUPPORT_KURT = true;

    public static final boolean J2C_BOOTSTRAP = false;

    public static final boolean SERVER_LOG_TO_SERVER_ONLY = false;

    public static final boolean OSMT_ADDED_FUNCTIONS = true;

    public static final boolean DISABLE_LOGLOG = false;

    public static final boolean DISABLE_HTTPLOG = false;

    public static final boolean LOG_FIRST_ERROR_TO_DISK = false;

    public static final boolean JAVAREGEX = true;

    public static final boolean HAS_SIGNATURES = true;

    public static final boolean PROCESS_WAITFOR_BROKEN = false;

    public static final boolean ALLOW_LARGE_OCTOBUFFERS = false;

    public static final boolean INTERNAL_PROFILING = false;

    public static final boolean USE_OS_CRYPTO = true;

    public static final boolean HAS_SECURE_RANDOM = true;

    public static final boolean USE_SSL = true;

    public static final boolean HAS_THREADS = true;

    public static final boolean HAS_FILE_SYSTEM = true;

    public static final boolean HAS_DNS = true;

    public static final boolean SUPPORT_SOCKETS = true;

    public static final boolean SUPPORT_UDP = true;

    public static final boolean SUPPRESS_UDP = false;

    public static final boolean SIMPLE_LOG = false;

    public static final boolean RANDOM_SEED_USING_MAC_ADDRESS = false;

    public static final boolean GRID_MMULT_SMALL_TABLE_SIZE = false;

    public static final boolean ENABLE_SMOOTH_API = false;

    public static final boolean IS_BUILDING = false;

    public static final boolean IS_SIMULATOR = false;

    public static final boolean IS_BUILD_PROGRAM = false;

    /**
     * Returns its own literal rather than reading JARNAME, so the two agree only while both
     * literals are edited together; being a method call, its result is read at run time instead of
     * being copied into callers.
     */
    public static final String getJarName() {
        return "android-sdk";
    }

}

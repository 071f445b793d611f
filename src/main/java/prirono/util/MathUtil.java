package prirono.util;

import prirono.Log;

public final class MathUtil {
    /**
     * Returns the ceiling of the quotient of the two arguments.
     */
    static public int ceilDiv(int x, int y) {
        // Only correct for positive y and non-negative x; x + y - 1 can overflow near
        // Integer.MAX_VALUE.
        return (x + y - 1) / y;
    }

    /**
     * returns smallest of the three arguments, a, b, and c
     */

    public static int minOf(int _a, int _b, int _c) {
        return Math.min(_a,Math.min(_b, _c));
    }

    /**
     * Example: clamp(256, 100, 4096) gives 256; the result stays in [_a, _c] only when _a ≤ _c.
     */
    public static int clamp(int _a, int _b, int _c) {
        return Math.max(_a,Math.min(_b,_c));
    }


    public static int randomInt(int _high) {
        if (_high <= 0) {
            Log.log("Argument to randomInt must be positive: " + _high ,5,"MathMisc");
            return 0;
        }
        return ByteUtils.random.nextInt(_high);
    }
    public static long randomLong() {
        return ByteUtils.random.nextLong();
    }


    /**
     *
     * @return <pre>_a > _b</pre>, both treated as unsigned values
     **/
    public static boolean isGreaterUnsigned(int _a, int _b) {
        // Adding MIN_VALUE flips the sign bit, which maps unsigned order onto signed order, e.g.
        // -1 (0xFFFFFFFF) is greater than 1.
        return  (_a + Integer.MIN_VALUE  >   _b + Integer.MIN_VALUE);
    }

    /**
     * @return <pre>_a < _b</pre>, both treated as unsigned values
     **/
    public static boolean isLessUnsigned(int _a, int _b) {
        return  (_a + Integer.MIN_VALUE  <   _b + Integer.MIN_VALUE);
    }

    /**
     * @return the byte as an unsigned value
     **/
    public static int toUnsigned(byte b) {
        return b & 0xff;
    }
    /**
     * @return (next-cur) % 256
     **/
    public static int unsignedDistance(byte cur, byte next) {
        // Wraps modulo 256, e.g. cur 250 and next 4 give 10.
        return toUnsigned( (byte) ( next-cur));
    }

    /** A random int from 0 up to but not including high; the same as randomInt. */
    public static int random(int high) {
        return randomInt(high);
    }
}

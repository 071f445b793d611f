/*
 * Produces random 16-bit keys that FlagChecker does not recognise.
 */
package prirono;

import java.util.Random;

public final class PortRange {
    private final Random random;
    private final boolean useStored;
    private short lastKey;

    public short getKey() {
        return useStored ? lastKey : generateKey();
    }

    public short generateKey() {
        while (true) {
            // Draws values from -32768 to -17; a candidate that matches a known flag pattern is
            // drawn again.
            short candidate = (short) (Short.MIN_VALUE + random.nextInt(32752));
            if (!FlagChecker.isKnownFlagPattern(candidate)) {
                lastKey = candidate;
                return candidate;
            }
        }
    }

    PortRange(Random random) {
        this.random = random;
        // With useStored false, getKey always draws a new key.
        useStored = false;
    }
}

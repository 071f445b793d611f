package prirono.util;

import java.util.Random;

/**
 * Access to the shared random generator, for random delays.
 */
public final class RandomUtil {

    public static final Random random = SharedRandom.random;

    private RandomUtil() {
    }
}

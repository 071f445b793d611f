package prirono.util;

import java.util.Random;

/**
 * The random generator shared by the whole process for non-cryptographic choices.
 */
public final class SharedRandom {

    public static final Random random = new Random();

    private SharedRandom() {
    }
}

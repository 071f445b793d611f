package prirono.util;

import java.util.Random;

/**
 * Access to the shared random generator, for unique ids.
 */
public final class Randoms {

    public static final Random shared = SharedRandom.random;

    private Randoms() {
    }
}

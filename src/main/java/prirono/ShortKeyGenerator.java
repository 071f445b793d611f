package prirono;

import java.util.Random;

/**
 * Hands out positive short keys. Keys follow each other from a random start, so that keys
 * given out shortly after each other differ; generateKey jumps to a new random place, for when
 * the next key in line is taken.
 */
public final class ShortKeyGenerator {
    private final Random random;
    private int next;

    public ShortKeyGenerator(Random random) {
        this.random = random;
        this.next = randomKey();
    }

    /**
     * The next key in line.
     */
    public synchronized short getKey() {
        final short key = (short) next;
        next = next >= 0x7fff ? 1 : next + 1;
        return key;
    }

    /**
     * A key at a new random place; later keys follow it.
     */
    public synchronized short generateKey() {
        next = randomKey();
        return getKey();
    }

    private int randomKey() {
        return 1 + random.nextInt(0x7fff);
    }
}

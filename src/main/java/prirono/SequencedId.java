package prirono;

/**
 * A clock that adds a fixed offset to the monotonic millisecond clock.
 */
public final class SequencedId implements Clock {

    public final long offset;

    public SequencedId(final long offset) {
        this.offset = offset;
    }

    /**
     * Uses a random offset.
     */
    public SequencedId() {
        // The mask keeps the random offset non-negative and well below the long limit, so adding
        // the clock value cannot overflow.
        this(prirono.util.MathUtil.randomLong() & 0x3FFFFFFFFFFFFFFL);
    }

    /**
     * Gets the current time.
     *
     * @return the current time
     */
    public long now() {
        return SystemClock3.monotonicMillis() + offset;
    }
}

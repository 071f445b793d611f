package prirono;

/**
 * Hands out increasing ids, of which at most limit may be outstanding at a time. An id is
 * acknowledged by its value modulo limit, which frees it and every older one.
 */
public final class BoundedCounter {
    private final int lowWater;
    private final long start;
    private final long limit;
    private final boolean inOrderOnly;
    private final boolean verbose;
    private final String name;
    private final Settings settings;

    /** The next id to hand out. */
    private long value;
    /** The oldest id not yet acknowledged. */
    private long base;

    /**
     * @param lowWater fewer free ids than this is logged when verbose
     * @param start the first id
     * @param limit the number of ids that may be outstanding, and the modulus acknowledgements use
     * @param inOrderOnly if true, only the oldest outstanding id can be acknowledged
     * @param verbose logs every acknowledgement
     * @param name the name used in descriptions
     * @param settings the settings of the stream the ids are for
     */
    BoundedCounter(int lowWater, long start, long limit, boolean inOrderOnly, boolean verbose, String name, Settings settings) {
        this.lowWater = lowWater;
        this.start = start;
        this.limit = limit;
        this.inOrderOnly = inOrderOnly;
        this.verbose = verbose;
        this.name = name;
        this.settings = settings;
        this.value = start;
        this.base = start;
    }

    /**
     * @return the number of outstanding ids
     */
    long count() {
        return this.value - this.base;
    }

    long getValue() {
        return this.value;
    }

    /**
     * Moves the next id; it is kept between the oldest outstanding id and limit ids past it.
     */
    void setValue(long next) {
        if (next < this.base || next > this.base + this.limit) {
            Log.log(this.settings.name + this.name + " refuses next value " + next + ": " + describe(), 5, "rpack");
            next = Math.max(this.base, Math.min(next, this.base + this.limit));
        }
        this.value = next;
        if (this.verbose && getFree() < this.lowWater) {
            Log.log(this.settings.name + this.name + " runs low: " + describe(), 15, "rpack");
        }
    }

    long getLimit() {
        return this.limit;
    }

    long getFree() {
        return this.limit - count();
    }

    /**
     * Acknowledges the outstanding id with the given value modulo limit, and every older one.
     * @param ack the acknowledged id modulo limit
     * @param exact if true, only the oldest outstanding id is accepted
     * @return the number of ids freed, or -1 if no outstanding id matches
     */
    int reserve(int ack, boolean exact) {
        final boolean oldestOnly = exact || this.inOrderOnly;
        for (long id = this.base; id < this.value; id++) {
            if (id % this.limit == ack) {
                final int freed = (int) (id + 1 - this.base);
                this.base = id + 1;
                if (this.verbose || this.settings.debug) {
                    Log.log(this.settings.name + this.name + " acknowledged " + id + ", freeing " + freed, 15, "rpack");
                }
                return freed;
            }
            if (oldestOnly) {
                break;
            }
        }
        return -1;
    }

    /**
     * Forgets every outstanding id; ids go on from the current value.
     */
    void reset() {
        this.base = this.value;
    }

    String describe() {
        return this.name + " next " + this.value + " (from " + this.start + "), " + count() + " of " + this.limit + " outstanding";
    }

    @Override
    public String toString() {
        return describe();
    }
}

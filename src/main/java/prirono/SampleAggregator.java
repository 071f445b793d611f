package prirono;

/**
 * Takes the values of shared counters by their index: updates as they happen, and flushes that
 * set a new base value.
 */
public interface SampleAggregator {
    void update(int index, long value);

    void flush(int index, long value);
}

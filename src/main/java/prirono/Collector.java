package prirono;

/**
 * An aggregator that a counter system feeds the values of its shared counters to.
 */
public interface Collector extends SampleAggregator {
}

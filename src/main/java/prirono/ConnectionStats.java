package prirono;

/**
 * The statistics a BalancerConnection publishes: gauges for its estimates and pending work,
 * counters for the bytes done and the timeouts.
 */
public final class ConnectionStats {

    /** Registration flags of the gauges and counters, as ReceiverStats uses them. */
    private static final long GAUGE = 4294967588L;
    private static final long COUNTER = 131380L;

    final StatValue bandwidthEst;
    final StatValue latencyEst;
    final StatValue noiseEst;
    final StatValue runLength;
    final StatValue runLengthT;
    final StatValue pendingBytes;
    final StatValue pendingItems;
    final StatValue singlets;
    final StatValue doneBytes;
    final StatValue timeouts;

    ConnectionStats(StatsRegistry registry) {
        this.bandwidthEst = registry.registerGauge("bandwidth-est", GAUGE);
        this.latencyEst = registry.registerGauge("latency-est", GAUGE);
        this.noiseEst = registry.registerGauge("noise-est", GAUGE);
        this.runLength = registry.registerGauge("run-length", GAUGE);
        this.runLengthT = registry.registerGauge("run-length-t", GAUGE);
        this.pendingBytes = registry.registerGauge("pending-bytes", GAUGE);
        this.pendingItems = registry.registerGauge("pending-items", GAUGE);
        this.singlets = registry.registerGauge("singlets", GAUGE);
        this.doneBytes = registry.registerCounter("done-bytes", COUNTER, 0);
        this.timeouts = registry.registerCounter("timeouts", COUNTER, 0);
    }
}

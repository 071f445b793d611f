package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * The statistics of the time synchronisation: the samples (round trip, offsets and margin before a
 * new estimate) and each estimate (its method, rate, margin, ramp, interval and stamps).
 */
final class TimeSyncComponent {

    final StatsRegistry registry;

    final StatValue rtt;
    final StatValue offset;
    final StatValue offsetOs;
    final StatValue marginBefore;
    final StatValue estimateCount;
    final StatValue useOsTime;
    final StatValue marginAfter;
    final StatValue ratePpm;
    final StatValue estimateMethod;
    final StatValue errorRamp;
    final StatValue estimateInterval;
    final StatValue stampServer;
    final StatValue stampOs;

    TimeSyncComponent(SyncTSComponent component) {
        registry = new StatsRegistry(component.getExposedState());
        rtt = registry.registerGauge("timesync.rtt", 0L);
        offset = registry.registerGauge("timesync.offset", 0L);
        offsetOs = registry.registerGauge("timesync.offset-os", 0L);
        marginBefore = registry.registerGauge("timesync.margin-before", 0L);
        estimateCount = registry.registerCounter("timesync.estimates", 0L, 0L);
        useOsTime = registry.registerGauge("timesync.use-os-time", 0L);
        marginAfter = registry.registerGauge("timesync.margin-after", 0L);
        ratePpm = registry.registerGauge("timesync.rate-ppm", 0L);
        estimateMethod = registry.registerGauge("timesync.estimate-method", 0L);
        errorRamp = registry.registerGauge("timesync.error-ramp", 0L);
        estimateInterval = registry.registerGauge("timesync.estimate-interval", 0L);
        stampServer = registry.registerGauge("timesync.stamp-server", 0L);
        stampOs = registry.registerGauge("timesync.stamp-os", 0L);
    }

    @Override
    public String toString() {
        return registry.toString();
    }
}

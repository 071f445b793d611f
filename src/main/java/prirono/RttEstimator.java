package prirono;

/**
 * Estimates the retransmission timeout from round trip samples in milliseconds: a smoothed round
 * trip time and its mean deviation, with the timeout at the smoothed time plus four deviations,
 * kept between the connection's minRtt and maxRtt. A backoff doubles the timeout up to maxRtt until
 * the next sample.
 */
public final class RttEstimator {

    private final Settings settings;
    private final ConnectionSettings limits;

    /**
     * Smoothed round trip time, or -1 before the first sample.
     */
    private int smoothed = -1;
    private int deviation;
    private int timeout;

    public RttEstimator(Settings settings, ConnectionSettings limits) {
        this.settings = settings;
        this.limits = limits;
        // Until a sample arrives the timeout is the largest allowed.
        this.timeout = limits.maxRtt;
    }

    public void addSample(int rtt) {
        if (rtt < 0) return;
        if (smoothed < 0) {
            smoothed = rtt;
            deviation = rtt / 2;
        } else {
            // Gains of 1/4 for the deviation and 1/8 for the mean.
            deviation = (3 * deviation + Math.abs(smoothed - rtt)) / 4;
            smoothed = (7 * smoothed + rtt) / 8;
        }
        timeout = clamp(smoothed + 4 * deviation);
        if (settings.debug) {
            Log.log(settings.name + ": rtt sample " + rtt + " gives srtt " + smoothed + ", deviation " + deviation
                    + ", timeout " + timeout, 15, "rpack");
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void backoff() {
        timeout = clamp(2 * timeout);
    }

    private int clamp(int value) {
        if (value < limits.minRtt) return limits.minRtt;
        if (value > limits.maxRtt) return limits.maxRtt;
        return value;
    }

    @Override
    public String toString() {
        return "RttEstimator(srtt " + smoothed + ", deviation " + deviation + ", timeout " + timeout + ")";
    }
}

package prirono;

/**
 * A prediction of server time from the local clock, built from the time samples of an
 * OctoTimeClient. Each sample pairs a local time (first) with a server time (second): the lower
 * samples are server times the prediction must not fall below, the upper samples times it must
 * not rise above. The prediction is a line through lastLocal: offset is its server time there and
 * slope its rate as a 32-bit fixed-point fraction (server ms per local ms is 1 + slope / 2^32).
 * lowerOffset and upperOffset bound the server time at lastLocal, lowerSlope and upperSlope the
 * rate (server ms per local ms) that the samples allow.
 * <p>
 * method tells how the line was found: 1 from the bounds alone, 2 from a line fitted between the
 * two sides, 3 from the upper side alone.
 */
final class Predictor {

    /**
     * Largest drift of a local clock that is believed, as a fraction: 500 parts per million.
     */
    private static final double MAX_DRIFT = 0.0005;

    /**
     * Margin assumed on the side that has no samples, in ms.
     */
    private static final long ONE_SIDED_MARGIN = 2000;

    /**
     * The uncertainty at which a new query is wanted, in ms.
     */
    private static final long TARGET_MARGIN = 250;

    private final OctoTimeClient client;
    private final ExpiryQueue lower;
    private final ExpiryQueue upper;

    long firstLocal;
    long lastLocal;
    long offset;
    int slope;
    long lowerOffset;
    long upperOffset;
    double lowerSlope = 1.0 - MAX_DRIFT;
    double upperSlope = 1.0 + MAX_DRIFT;
    int method;

    /**
     * Takes the recent samples of the client; samples older than the client keeps are dropped
     * first.
     * @throws CodedException 40029 when there are no samples to predict from
     */
    Predictor(OctoTimeClient client) throws CodedException {
        this.client = client;
        synchronized (OctoTimeClient.getLock(client)) {
            final PacketQueue lowerSamples = OctoTimeClient.getSampleBufferE(client);
            final PacketQueue upperSamples = OctoTimeClient.getSampleBufferF(client);
            final long newest = Math.max(lowerSamples.lastTime(), upperSamples.lastTime());
            lowerSamples.discardOlderThan(newest);
            upperSamples.discardOlderThan(newest);
            if (upperSamples.isEmpty()) {
                throw new CodedException(40029);
            }
            lower = copy(lowerSamples);
            upper = copy(upperSamples);
        }
        firstLocal = upper.min.first;
        lastLocal = upper.max.first;
        if (lower.size > 0) {
            firstLocal = Math.min(firstLocal, lower.min.first);
            lastLocal = Math.max(lastLocal, lower.max.first);
        }
    }

    private static ExpiryQueue copy(PacketQueue samples) {
        final ExpiryQueue queue = new ExpiryQueue(Math.max(1, samples.size()));
        for (int i = samples.head; i < samples.tail; i++) {
            queue.add(samples.items[i]);
        }
        return queue;
    }

    /**
     * Finds the prediction line and the bounds.
     */
    void compute() {
        computeSlopeBounds();
        double rate = 1.0;
        method = 1;
        if (lower.size == 0) {
            method = 3;
        } else if (lower.size + upper.size >= 3
                && OctoTimeClient.fitLineFor(client, lower, upper, lastLocal)) {
            method = 2;
            rate = OctoTimeClient.getCrossSlope(client);
            // A fitted rate outside what the samples and the drift limit allow is pulled back in.
            rate = Math.max(lowerSlope, Math.min(upperSlope, rate));
        }
        upperOffset = Long.MAX_VALUE;
        for (int i = 0; i < upper.size; i++) {
            upperOffset = Math.min(upperOffset, project(upper.slots[i], rate));
        }
        if (lower.size == 0) {
            lowerOffset = upperOffset - ONE_SIDED_MARGIN;
        } else {
            lowerOffset = Long.MIN_VALUE;
            for (int i = 0; i < lower.size; i++) {
                lowerOffset = Math.max(lowerOffset, project(lower.slots[i], rate));
            }
            if (lowerOffset > upperOffset) {
                // The sides disagree, e.g. after a clock step; the middle of the two is used and the
                // bounds are taken as they are.
                Log.log("Time samples disagree by " + (lowerOffset - upperOffset) + " ms", 15, "NTPoid");
                final long mid = lowerOffset / 2 + upperOffset / 2;
                lowerOffset = mid;
                upperOffset = mid;
            }
        }
        offset = lowerOffset / 2 + upperOffset / 2 + ((lowerOffset & upperOffset) & 1);
        slope = (int) Math.round((rate - 1.0) * 4294967296.0);
    }

    /**
     * The server time of the sample carried to lastLocal at the given rate.
     */
    private long project(LongPair sample, double rate) {
        return sample.second + Math.round(rate * (lastLocal - sample.first));
    }

    /**
     * A lower sample p before an upper sample q limits the rate from above to the rate from p to
     * q; a lower sample after an upper sample limits it from below. The drift limit bounds both.
     */
    private void computeSlopeBounds() {
        for (int i = 0; i < lower.size; i++) {
            final LongPair p = lower.slots[i];
            for (int j = 0; j < upper.size; j++) {
                final LongPair q = upper.slots[j];
                final long span = q.first - p.first;
                if (span == 0) continue;
                final double rate = (double) (q.second - p.second) / span;
                if (span > 0) upperSlope = Math.min(upperSlope, rate);
                else lowerSlope = Math.max(lowerSlope, rate);
            }
        }
        if (lowerSlope > upperSlope) {
            // No rate fits every pair; the drift limits are kept.
            lowerSlope = 1.0 - MAX_DRIFT;
            upperSlope = 1.0 + MAX_DRIFT;
        }
    }

    /**
     * Moves the prediction onto the given server time at lastLocal, as far as the bounds allow, so
     * it goes on from the previous prediction.
     */
    void anchor(long predicted) {
        offset = Math.max(lowerOffset, Math.min(upperOffset, predicted));
    }

    /**
     * The local time at which the server should be asked again: when the uncertainty, growing with
     * the drift the samples allow, reaches the target. With few samples that is soon; with a good
     * OS clock it may be later.
     */
    long nextQueryTime(boolean isGoodTime) {
        final long minInterval = lower.size + upper.size < 4 ? 2000 : 10000;
        final long maxInterval = isGoodTime ? 4 * 3600000L : 3600000L;
        final long margin = (upperOffset - lowerOffset + 1) / 2;
        final double drift = (upperSlope - lowerSlope) / 2.0;
        long interval;
        if (margin >= TARGET_MARGIN) {
            interval = minInterval;
        } else if (drift <= 0.0) {
            interval = maxInterval;
        } else {
            interval = (long) ((TARGET_MARGIN - margin) / drift);
        }
        interval = Math.max(minInterval, Math.min(maxInterval, interval));
        return lastLocal + interval;
    }

    @Override
    public String toString() {
        return "Predictor(method " + method + ", offset " + offset + " at " + lastLocal + ", slope " + slope
                + ", bounds " + lowerOffset + ".." + upperOffset + ")";
    }
}

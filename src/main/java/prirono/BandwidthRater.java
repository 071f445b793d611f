package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Counts received bytes in a sliding window of 32 buckets of 128 time units each.
 */
public final class BandwidthRater extends Waitable {

    private final SyncTSComponent socket;
    /**
     * Bucket updates happen under this separate lock, not under this object's monitor.
     */
    private final Waitable lock = Waitable.create("bwrater");

    /** End of the current bucket. */
    private long windowStart;
    private final long[] windowBuckets;
    private int bucketIndex;
    private long windowTotal;

    public BandwidthRater(SyncTSComponent socket) {
        super();
        this.socket = socket;
        windowStart = (socket.currentTick() + 128L - 1L) & ~0x7fL;
        windowBuckets = new long[32];
        bucketIndex = 0;
    }

    public void recordBytes(long bytes) {
        socket.checkThread();
        synchronized (lock) {
            advanceWindow(socket.now());
            this.windowBuckets[bucketIndex] += bytes;
            this.windowTotal += bytes;
        }
    }

    /**
     * Moves the window forward to the given time, clearing the buckets passed.
     */
    private void advanceWindow(final long timePoint) {
        if (timePoint < windowStart) {
            return;
        }
        // 4096 is 32 buckets of 128, so a gap this long leaves nothing worth keeping.
        if (timePoint >= windowStart + 4096L) {
            // The whole window has passed: reset it.
            windowTotal = 0;
            for (int i = 0; i < this.windowBuckets.length; i++) this.windowBuckets[i] = 0;
            windowStart = (timePoint + 128L - 1L) & ~0x7fL;
            return;
        }

        while (timePoint >= this.windowStart) {
                // Masking with 0x1f wraps the index over the 32 buckets; the reused bucket's count
                // is removed from the running total before it is cleared.
                bucketIndex = (bucketIndex + 1) & 0x1f;
                this.windowTotal -= this.windowBuckets[bucketIndex];
                this.windowBuckets[bucketIndex] = 0;
                windowStart += 128L;
        }
    }
    
}

package prirono;

/**
 * The most recent time samples, at most a fixed number, ordered by their first (local time)
 * value: adding a sample to a full queue lets the oldest one expire. slots[0] is min and
 * slots[size-1] is max; the slot just past the last sample repeats it, so a scan may read one
 * slot past the end.
 */
public final class ExpiryQueue {

    final LongPair[] slots;
    int size = 0;
    LongPair min;
    LongPair max;

    /**
     * @param capacity the number of samples kept, at least 1
     */
    ExpiryQueue(int capacity) {
        this.slots = new LongPair[Math.max(1, capacity) + 1];
    }

    /**
     * Inserts the sample in order of its first value; with the queue full the oldest expires.
     */
    void add(LongPair sample) {
        final int capacity = this.slots.length - 1;
        if (this.size == capacity) {
            // A sample older than all kept ones would expire at once.
            if (sample.first < this.slots[0].first) {
                return;
            }
            System.arraycopy(this.slots, 1, this.slots, 0, this.size - 1);
            this.size--;
        }
        int i = this.size;
        while (i > 0 && this.slots[i - 1].first > sample.first) {
            this.slots[i] = this.slots[i - 1];
            i--;
        }
        this.slots[i] = sample;
        this.size++;
        this.slots[this.size] = this.slots[this.size - 1];
        this.min = this.slots[0];
        this.max = this.slots[this.size - 1];
    }
}

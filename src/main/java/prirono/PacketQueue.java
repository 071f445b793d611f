package prirono;

/** Queue of LongPair entries kept sorted by their first value.
 * Values are kept in an array between head and tail.
 * Old values can be discarded with discardOlderThan.
 */
public final class PacketQueue {
    LongPair[] items = new LongPair[20];
    int head, tail;


    public PacketQueue() {
        this.head = 0;
        this.tail = 0;
    }


    /** Insert a LongPair in a sorted list.
     * @param elem a LongPair. */
    void insert(LongPair elem) {

        // When the array is full, live entries are compacted to index 0; if more than half the
        // array is dead space the same array is reused, otherwise a new one of three times the
        // live count is allocated.
        if (tail == items.length) {
            LongPair[] target; 
            if (2*head > tail) {
                target = items;
            } else {
                target = new LongPair[3*(tail - head)];
            }

            for (int i = 0; i < tail - head; ++i) {
                target[i] = items[i+head];
                // Clearing moved slots releases references so discarded pairs can be collected.
                items[i+head] = null;
            }

            items = target;       
            tail -= head;
            head = 0;
        }
            
        // Insertion sort step: entries with a larger first value shift right by one, so equal keys
        // keep arrival order.
        int i = tail++;
        while (i > head && items[i-1].first > elem.first) {
            items[i] = items[i-1];
            --i;
        }

        items[i] = elem;
    }

        
    /** Fetches the time for the last item, or -1125899906842624 if the queue is empty. */
    public long lastTime() { 
        if (tail == head) {
            return -1125899906842624L;
        } else {
            return items[tail-1].first;
        }
    }
        
    /** Discards old values from the Queue, where old values means
     * values older than 6300000 ms before the given time. The newest
     * of those old values is kept.
     * @param time the current time.
     */
    void discardOlderThan(long time) {
        // Scans from the newest entry down and stops at the newest one older than the cutoff; that
        // entry becomes the new head and is kept.
        int i = tail-1;
        for( ; i > head ; --i) {
            if (items[i].first < time - 6300000L)
                break;
        }
        while (head < i) {
            items[head++] = null;
        }
        // An emptied queue resets both indices so the array is reused from the start.
        if (head == tail) {
            head = tail = 0;
        }
    }

        
    /** Tests for an empty list.
     * @return true if the queue is empty, false otherwise. */
    boolean isEmpty() {
        return (head == tail);
    }

        
    /** Get the number of elements in the queue.
     * @return the number of element in the queue. */
    int size() {
        return tail-head;
    }

}

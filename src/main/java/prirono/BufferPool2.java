package prirono;

import prirono.collections.util.CircularArrayList;

/**
 * A pool of equally sized byte arrays for socket reads: acquire hands out a kept array or a new
 * one, release keeps an array for the next acquire (up to a limit). Thread safe.
 */
public final class BufferPool2 {

    /** Size of every array handed out. */
    private static final int BUFFER_SIZE = 16 * 1024;

    /** Arrays kept at most. */
    private static final int MAX_KEPT = 16;

    private final CircularArrayList free = new CircularArrayList();

    public BufferPool2() {
    }

    /**
     * @return an array of BUFFER_SIZE bytes; its contents are undefined
     */
    public byte[] acquire() {
        synchronized (free) {
            int n = free.size();
            if (n > 0) {
                return (byte[]) free.remove(n - 1);
            }
        }
        return new byte[BUFFER_SIZE];
    }

    /**
     * Gives back an array got from acquire.
     */
    public void release(byte[] buffer) {
        if (buffer == null || buffer.length != BUFFER_SIZE) {
            return;
        }
        synchronized (free) {
            if (free.size() < MAX_KEPT) {
                free.add(buffer);
            }
        }
    }
}

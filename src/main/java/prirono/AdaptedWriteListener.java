package prirono;

/**
 * The write handler a stream keeps for a WriteListener: releasing the link tells the listener
 * that the stream takes data to write.
 */
public final class AdaptedWriteListener implements StreamLink {

    final WriteListener listener;

    AdaptedWriteListener(WriteListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener.writeReady();
    }

    @Override
    public String toString() {
        return String.valueOf(listener);
    }
}

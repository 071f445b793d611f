package prirono;

/**
 * Told by a TcpSelector how many keys each select pass returned.
 */
public interface CountListener {

    /**
     * @param count the number of ready keys of the pass that is about to be processed
     */
    void onCount(int count);
}

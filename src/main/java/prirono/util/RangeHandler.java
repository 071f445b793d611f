package prirono.util;

/**
 * Handler which is invoked with a range given by two indexes.
 */
public interface RangeHandler {
    /**
     * Called once with the from and to indexes of one range.
     */
    public void onRange(int from, int to);
}

package prirono;

/**
 * A sequence of ints handed out one at a time.
 */
public interface IntSequence {

    /**
     * @return the next value of the sequence, or -1 once the sequence has ended
     */
    public int next();
}

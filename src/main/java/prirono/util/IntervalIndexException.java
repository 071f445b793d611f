package prirono.util;

/** 
 * The exception that is thrown when an interval is not within the valid indexes.
 */
public final class IntervalIndexException extends ArrayIndexOutOfBoundsException {
    public IntervalIndexException(final long offset, final int size, final long firstIndex, final long lastIndex) {
	// The message gives the end as offset plus size, e.g. offset 10 and size 5 read "10-15".
	super("Interval " + offset + "-" + (offset + size) + " are not within indexes " + firstIndex + "-" + lastIndex);
    }
}

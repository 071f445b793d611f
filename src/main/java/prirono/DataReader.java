package prirono;

/**
 * The error report of a finished request: the request's id and its error message, taken now.
 */
public final class DataReader extends TimedValue {

	public final long id;

	public final String errorMessage;

	public DataReader(long id, String errorMessage) {
		super(System.currentTimeMillis());
		this.id = id;
		this.errorMessage = errorMessage;
	}

	public String toString() {
		return "request " + id + " failed: " + errorMessage;
	}
}

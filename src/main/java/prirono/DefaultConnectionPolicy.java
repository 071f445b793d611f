package prirono;

/**
 * Keeps a connection when asked to and the response does not say "Connection: close".
 */
public final class DefaultConnectionPolicy implements ConnectionPolicy {

	public boolean decide(boolean maintain, int repeatCount, HttpResponseHeader state) {
		if (!maintain) return false;
		if (state == null) return true;
		String connection = state.getHeader(HeaderName.CONNECTION);
		return connection == null || !connection.trim().equalsIgnoreCase("close");
	}
}

/*
 * Describes a connection by a port and three booleans, rendering them as a short text tag or as a
 * 3-bit integer.
 */
package prirono;

import prirono.util.CharArrayBuilder;
import prirono.util.TextAppender;

/**
 * An enum-like object that provides both verbose
 * and compact concise description of a certain
 * tuple of connection properties.
 */
public final class ConnectionFlags {
	final int port;
	final boolean pinned;
	final boolean direct;
	final boolean authenticated;

	ConnectionFlags(final int port, final boolean pinned, final boolean direct, boolean authenticated) {
	    this.port = port;
	    this.pinned = pinned;
	    this.direct = direct;
	    this.authenticated = authenticated;
	}

	@Override
	public String toString() {
	    // Example: port 80, pinned, not direct, not authenticated gives http80pd+.
	    final TextAppender result = new CharArrayBuilder("http").appendIntDigits(this.port);
	    if (this.pinned) {
		result.appendChar('p');
	    }
	    if (!this.direct) {
		result.appendChar('d');
	    }
	    if (this.authenticated) {
		result.appendChar('a');
	    }
	    return result.appendChar('+').toString();
	}
	
	int flagBits() {
	    // direct adds 4, while authenticated and pinned clear the 2 and 1 bits; e.g. direct,
	    // authenticated and unpinned gives 4+0+1=5.
	    return (this.direct?4:0) + (this.authenticated?0:2) + (this.pinned?0:1);
	}
}

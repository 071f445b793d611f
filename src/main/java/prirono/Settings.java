/*
 * Per-connection switches. setFlags rewrites eight of them from bits of one int, and setName sets
 * the name used in log lines.
 */
package prirono;

public final class Settings {
	public boolean debug = false;

	public boolean trace;

	public boolean silent = false;

	public boolean noDelay = false;

	public boolean logSend = false;

	public boolean logRecv = false;

	public String name;

	public ReceiverStats bridge;

	public boolean reliable = true;

	public boolean useFec = false;

	/**
	 * Every listed field is overwritten, including reliable, which defaults to true. For example,
	 * flags=65 sets debug and reliable and clears the other six.
	 */
	public void setFlags(int flags) {
		trace = (flags & 8) != 0;
		debug = (flags & 1) != 0;
		silent = (flags & 2) != 0;
		noDelay = (flags & 4) != 0;
		logSend = (flags & 16) != 0;
		logRecv = (flags & 32) != 0;
		reliable = (flags & 64) != 0;
		useFec = (flags & 128) != 0;
	}

	public void setName(String s) {
		name = s;
	}
}

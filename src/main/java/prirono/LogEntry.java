package prirono;

import prirono.util.ByteArray;

/**
 * One logged message: when, from which thread and context, under which tag and level, the logged
 * object with its description, and a throwable whose stack goes with it.
 */
public final class LogEntry implements Metrics {

	/**
	 * The sequence number of the entry in its log.
	 */
	public final long sequence;

	public final String threadName;

	public final String contextName;

	/**
	 * The logged object: the message text, a throwable or the object concerned.
	 */
	public final Object source;

	public final String tag;

	/**
	 * A description of the logged object, or null.
	 */
	public final String message;

	/**
	 * The level in the low 7 bits, flags above.
	 */
	public final int level;

	/**
	 * A throwable whose stack is shown with the entry, or null.
	 */
	public Throwable throwable;

	private long timestamp;

	private boolean fixedClock;

	private String text = null;

	public LogEntry(TimeSource timeSource, long sequence, String threadName, String contextName, Object source,
			String tag, String message, int level, Throwable throwable) {
		this.timestamp = timeSource.getTimestamp();
		// A time source that is ready gives the final time; otherwise adjustTime may move it.
		this.fixedClock = timeSource.isReady();
		this.sequence = sequence;
		this.threadName = threadName;
		this.contextName = contextName;
		this.source = source;
		this.tag = tag;
		this.message = message;
		this.level = level;
		// A logged throwable brings its own stack.
		if (throwable == null && source instanceof Throwable) {
			this.throwable = (Throwable) source;
		} else {
			this.throwable = throwable;
		}
	}

	/**
	 * Gets the time of the entry in milliseconds.
	 */
	public synchronized long getTimestamp() {
		return timestamp;
	}

	/**
	 * Moves the time of an entry stamped before its time source was ready by the offset; the time
	 * is final afterwards.
	 */
	public synchronized void adjustTime(long offset) {
		if (!fixedClock) {
			timestamp += offset;
			fixedClock = true;
		}
	}

	public short getType() {
		return 3;
	}

	public int getFlags() {
		return level;
	}

	/**
	 * Writes type 3, the body length, then time, level, sequence, thread, context, tag and text.
	 */
	public int write(ByteArray buf, long pulseTS) {
		int size = buf.writeShort(3);
		size += buf.writeInt(0);
		final int bodyOff = buf.size3() - 4;
		int bodySize = 0;
		bodySize += buf.writeLong(getTimestamp());
		bodySize += buf.writeInt(level);
		bodySize += buf.writeLong(sequence);
		bodySize += buf.writeString(threadName);
		bodySize += buf.writeString(contextName);
		bodySize += buf.writeString(tag);
		bodySize += buf.writeString(toString());
		buf.setInt(bodyOff, bodySize);
		return size + bodySize;
	}

	/**
	 * The text of the entry: the description and the logged object. It is made once, so later
	 * calls show the object as it was when first rendered.
	 */
	public synchronized String toString() {
		if (text == null) {
			StringBuilder sb = new StringBuilder();
			if (message != null) {
				sb.append(message);
				if (source != null) sb.append(": ");
			}
			if (source != null || message == null) {
				sb.append(String.valueOf(source));
			}
			text = sb.toString();
		}
		return text;
	}
}

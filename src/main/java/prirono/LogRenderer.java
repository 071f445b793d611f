package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Renders a log record (an entry, a status code, ...) as text.
 */
public interface LogRenderer {

	/**
	 * Appends the text of a record to the buffer.
	 *
	 * @param format the formatter in use
	 * @param buf    the buffer to append to
	 * @param record the record
	 * @param time   the time offset of the record
	 */
	void logLoggable(LogFormatter format, CharArrayBuilder buf, Metrics record, long time);
}

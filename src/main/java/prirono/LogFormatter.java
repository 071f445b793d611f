package prirono;

import java.util.TimeZone;

import prirono.util.CharArrayBuilder;

/**
 * Formats log records as text lines: "[time SEVERITY]  context/thread tag: text", followed by the
 * stack of a throwable that goes with the entry. Status codes show as their name.
 */
public class LogFormatter extends ObjectLogFormatter implements MessageHandler {

	public LogFormatter() {
	}

	/**
	 * Appends the text of a record to the buffer.
	 *
	 * @param deobfuscator turns codes in the text back into text
	 * @param buf          the buffer to append to
	 * @param record       the record
	 * @param time         the time offset of the record
	 */
	public void format(Deobfuscator deobfuscator, CharArrayBuilder buf, Metrics record, long time) {
		logLoggable(this, buf, record, time);
	}

	public void logEntry(LogFormatter format, CharArrayBuilder buf, LogEntry entry, long flags) {
		if (entry.contextName != null && !entry.contextName.equals(entry.threadName)) {
			buf.appendText(entry.contextName).appendChar('/');
		}
		buf.appendText(entry.threadName).appendChar(' ');
		buf.appendText(entry.tag).appendText(": ");
		if (entry.message != null) {
			buf.appendText(entry.message);
			if (entry.source != null) buf.appendText(": ");
		}
		if (entry.source != null || entry.message == null) {
			formatObject(buf, entry.source, false);
		}
		// A logged throwable shows its own stack; a captured one shows where the entry came from.
		if (entry.throwable != null) {
			buf.appendChar('\n');
			buf.appendText(SystemClock3.stackTraceOf(entry.throwable));
			while (buf.getLength() > 0 && buf.peekLast() == '\n') buf.dropLast(1);
		}
		LogUtil.formatEntry(this, buf, timeOfDay(entry.getTimestamp()), LogUtil.levelName(entry.level), entry.level);
	}

	/**
	 * Appends the separator between the fields of an entry's prefix.
	 */
	public void appendTo(CharArrayBuilder prefix) {
		prefix.appendChar2(' ');
	}

	public void logHint(LogFormatter format, CharArrayBuilder buf, StatusCode hint) {
		buf.appendText("Log status: ").appendText(hint.toString());
	}

	/**
	 * Appends the text of a message.
	 */
	public void handle(Message msg, CharArrayBuilder text, Recipient recipient, long senderUserId) {
		formatObject(text, msg, false);
	}

	/**
	 * Gives the local time of day of a time in milliseconds as "HH:mm:ss.SSS".
	 */
	static String timeOfDay(long time) {
		long local = time + TimeZone.getDefault().getOffset(time);
		long ms = ((local % 86400000L) + 86400000L) % 86400000L;
		StringBuilder sb = new StringBuilder(12);
		appendDigits(sb, ms / 3600000L, 2);
		sb.append(':');
		appendDigits(sb, ms / 60000L % 60, 2);
		sb.append(':');
		appendDigits(sb, ms / 1000L % 60, 2);
		sb.append('.');
		appendDigits(sb, ms % 1000L, 3);
		return sb.toString();
	}

	private static void appendDigits(StringBuilder sb, long value, int digits) {
		String s = String.valueOf(value);
		for (int i = s.length(); i < digits; i++) sb.append('0');
		sb.append(s);
	}
}

/*
 * Writes log items as text into a CharArrayBuilder. formatObject appends a single value.
 * logLoggable dispatches on a loggable's type code to per-type methods. Those methods have empty
 * bodies here, and logEntry, logHint and logIdentity are not final, so subclasses can override
 * them.
 */
package prirono;

import prirono.util.CharArrayBuilder;
import prirono.util.Renderable;
import prirono.util.TextAppender;

public class ObjectLogFormatter implements LogRenderer {
    /**
     * A null value appends "(null)". With fresh set, leading and trailing whitespace is trimmed
     * from the text this call appends.
     */
    protected final TextAppender formatObject(CharArrayBuilder buf, Object value, boolean fresh) {
        if (value == null) return buf.appendText("(null)");
        if (value instanceof String) return fresh ? buf.appendText(((String) value).trim()) : buf.appendText((String) value);
        try {
            if (value instanceof Renderable) {
                int start = buf.getLength();
                ((Renderable) value).renderTo(buf);
                // Passes the buffer length from before rendering, so the trim can be limited to
                // what this value rendered.
                if (fresh) buf.trimRange(start);
                return buf;
            } else {
                String s = String.valueOf(value);
                return fresh ? buf.appendText(s.trim()) : buf.appendText(s);
            }
        } catch (Throwable t) {
            // A failure while rendering or converting is written into the log text and not
            // rethrown. An OutOfMemoryError writes only "OOM", so no stack-trace string is built.
            buf.appendText("\n\n******\nWe got a throwable while logging an object:\n");
            if (t instanceof OutOfMemoryError) buf.appendText("OOM");
            else buf.appendText(SystemClock3.stackTraceOf(t));
            buf.appendText("******\n\n");
        }
        return buf;
    }

    public void logEntry(LogFormatter format, CharArrayBuilder displayBuffer, LogEntry entry, long flags) {
    }

    public final void logTimed(CharArrayBuilder buff, ProtocolMessage msg, long time) {
    }

    public void logHint(LogFormatter format, CharArrayBuilder displayBuffer, StatusCode hint) {
    }

    public void logIdentity(CharArrayBuilder buf, StubStatus status) {
    }

    public final void logChar(CharArrayBuilder buf, ZeroMetrics msg) {
    }

    public final void logLoggable(LogFormatter format, CharArrayBuilder buf, Metrics loggable, long time) {
        switch (loggable.getType()) {
            case 0x03:
                logEntry(format, buf, (LogEntry) loggable, time);
                return;
            case 0x04:
                logTimed(buf, (ProtocolMessage) loggable, time);
                return;
            // Type codes 0x05, 0x08 and 0x0C write nothing.
            case 0x05:
                return;
            case 0x06:
                logHint(format, buf, (StatusCode) loggable);
                return;
            case 0x07:
                logIdentity(buf, (StubStatus) loggable);
                return;
            case 0x08:
                return;
            case 0x09:
                logChar(buf, (ZeroMetrics) loggable);
                return;
            case 0x0C:
                return;
            // Any other type code is written out by number, then passed to LogUtil.formatEntry
            // with the loggable's flags.
            default:
                buf.appendText("Unknown ILoggable class ").appendInt(loggable.getType());
                LogUtil.formatEntry(format, buf, "nullFormater", "", loggable.getFlags());
        }
    }
}

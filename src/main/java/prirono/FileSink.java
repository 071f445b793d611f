package prirono;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.xml.XmlNodeBase;

/**
 * Log sink that appends the formatted log lines to a file. The file is NAME.log in the folder of
 * the "logpath" attribute (default: the working folder); when it grows beyond "maxsize" bytes
 * (default 5 MB) it is renamed to NAME.old.log and a new one is started. Messages above
 * "maxloglevel" (default 100) are dropped. Each file begins with a header naming the log, the
 * platform, the time and the log settings.
 */
public final class FileSink implements LogHandler2 {

    /** Guards the buffer and the stream, since submit is called from several threads. */
    private final Waitable lock = Waitable.create(this);

    private final CharArrayBuilder buffer = new CharArrayBuilder();
    private final LogFormatter formatter;
    private final String platform;
    private final String name;
    private final LogTime time;
    private final LogHandler settings;
    private final File file;
    private final File oldFile;
    private final long maxSize;
    private final int maxLevel;

    private OutputStream out;
    private long size;
    /** Set after a write failed; the sink then stays silent. */
    private boolean failed;

    public FileSink(LogFormatter formatter, String platform, String name, LogTime time, LogHandler settings, XmlNodeBase config) {
        this.formatter = formatter;
        this.platform = platform;
        this.name = name;
        this.time = time;
        this.settings = settings;
        final File dir = new File(AttributeParser.getAttribute(config, "logpath", "."));
        this.file = new File(dir, name + ".log");
        this.oldFile = new File(dir, name + ".old.log");
        this.maxSize = AttributeParser.getLongAttribute(config, "maxsize", 5L * 1024 * 1024);
        this.maxLevel = AttributeParser.getIntAttribute(config, "maxloglevel", 100);
    }

    /**
     * Opens the file for appending and writes the header.
     */
    public void start() {
        synchronized (lock) {
            if (out == null && !failed) {
                open();
            }
        }
    }

    public void submit(Metrics entry) {
        // The low 7 bits hold the level.
        if ((entry.getFlags() & 0x7f) > maxLevel) {
            return;
        }
        synchronized (lock) {
            if (failed) {
                return;
            }
            if (out == null) {
                open();
                if (out == null) {
                    return;
                }
            }
            buffer.clear();
            formatter.format(Deobfuscator.NONE, buffer, entry, 0L);
            if (buffer.getLength() == 0) {
                return;
            }
            buffer.appendChar2('\n');
            write(buffer.toString());
            if (size > maxSize) {
                rotate();
            }
        }
    }

    public void flush() {
        synchronized (lock) {
            if (out != null) {
                try {
                    out.flush();
                } catch (IOException e) {
                    fail(e);
                }
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            close();
        }
    }

    private void open() {
        try {
            final File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file, true);
            size = file.length();
        } catch (IOException e) {
            fail(e);
            return;
        }
        write("=== Log " + name + " on " + platform + " at " + time.getTimestamp() + "\n"
            + "=== Settings " + settings.toXml() + "\n");
    }

    private void write(String text) {
        try {
            final byte[] bytes = text.getBytes("UTF-8");
            out.write(bytes);
            size += bytes.length;
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Keeps the full file as the old one and starts a new file.
     */
    private void rotate() {
        close();
        if (oldFile.exists()) {
            oldFile.delete();
        }
        file.renameTo(oldFile);
        open();
    }

    private void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // nothing more can be done with the file
            }
            out = null;
        }
    }

    private void fail(IOException e) {
        failed = true;
        close();
        // Only the console can tell of it: logging through Log would come back here.
        System.err.println("Log file " + file + " disabled: " + e);
    }

    @Override
    public String toString() {
        return "FileSink(" + file + ")";
    }
}

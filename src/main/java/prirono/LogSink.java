package prirono;

/**
 * Receives lines of text.
 */
public interface LogSink {

    /**
     * Writes a line of data.
     *
     * @param line The line to write.
     */
    void write(String line);
}

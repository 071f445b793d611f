package prirono.util;

/**
 * A text appender that collects the text into a string.
 */
public final class StringAccumulator extends TextAppender {

    private final StringBuilder text;

    public StringAccumulator(int capacity) {
        text = new StringBuilder(capacity);
    }

    public TextAppender appendChar(char ch) {
        text.append(ch);
        return this;
    }

    public TextAppender appendRaw(String s) {
        text.append(s);
        return this;
    }

    @Override
    protected void ensureCapacity(int count) {
        text.ensureCapacity(text.length() + count);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

package prirono.util;

/**
 * Builds the text of a lazily described message.
 */
public final class MessageBuilder {

    private final CharArrayBuilder text = new CharArrayBuilder();

    public MessageBuilder() {
    }

    public MessageBuilder appendText(String s) {
        text.appendText(s);
        return this;
    }

    public MessageBuilder appendInt(int i) {
        text.appendInt(i);
        return this;
    }

    public MessageBuilder appendChar(char ch) {
        text.appendChar(ch);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

package prirono.util;

/**
 * A message whose text is built only when it is needed, for example when it is logged.
 */
public abstract class LazyMessage {

    /** Appends the text of this message to the builder and returns the builder. */
    public abstract MessageBuilder describe(MessageBuilder builder);

    @Override
    public String toString() {
        return describe(new MessageBuilder()).toString();
    }
}

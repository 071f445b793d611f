package prirono.util;

/** An object which can render itself onto a TextAppender. */
public interface Renderable {
    /** Render into a text appender. */
    public TextAppender renderTo(final TextAppender target);
}

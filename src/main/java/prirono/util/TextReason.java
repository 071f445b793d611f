/*
 * A FileRef whose name is simply the given text.
 */
package prirono.util;

public final class TextReason extends FileRef {

    public final String text;

    public TextReason(final String text) {
        this.text = text;
    }

    public final String getName() {
        return text;
    }
}

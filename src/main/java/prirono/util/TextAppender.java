/*
 * Turns chars, numbers, objects and renderable values into text through two primitives, appendChar
 * and appendRaw, which subclasses implement. The other methods reduce to these two, and each
 * returns this appender so calls can be chained. Null strings, builders, names and locations are
 * written as (null).
 */
package prirono.util;

/* Base class for appending text. Subclasses provide appendChar and
 * appendRaw; the other methods are built on them.
 */

public abstract class TextAppender {

    public abstract TextAppender appendChar(char ch);

    public abstract TextAppender appendRaw(String s);

    /**
     * A null renderable writes (null); otherwise the renderable writes itself into this appender.
     */
    public final TextAppender appendRenderable(Renderable r) {
        if (r == null) return appendRaw("(null)");
        r.renderTo(this);
        return this;
    }

    public TextAppender appendCodePoint(int codePoint) {
        // Code points up to 0xFFFF fit in one char; larger ones are turned into a string first.
        if (codePoint <= 0xFFFF) {
            appendChar((char) codePoint);
        } else appendRaw(StringOps.codePointToString(codePoint));
        return this;
    }

    public TextAppender appendChars(char[] buf, int offs, int len) {
        return appendRaw(new String(buf,offs,len));
    }

    public final TextAppender appendText(String s) {
        return appendRaw(s != null ? s : "(null)");
    }

    public TextAppender appendSubstring(String s, int start, int end) {
        // substring throws StringIndexOutOfBoundsException when start or end is out of range.
        return appendRaw(s.substring(start,end));
    }

    public final TextAppender appendFrom(String s, int start) {
        return appendSubstring(s, start, s.length());
    }

    /**
     * Appends any object as appendObject does.
     */
    public final TextAppender appendRaw(Object o) {
        // Only arguments whose static type is not String reach this method; a String argument
        // binds to the abstract appendRaw(String).
        return appendObject(o);
    }

    public final TextAppender appendObject(Object o) {
        // Unlike appendText, a null object is written as null by String.valueOf, not as (null).
        if (o instanceof Renderable) return appendRenderable((Renderable)o);
        else return appendRaw(String.valueOf(o));
    }

    public TextAppender appendLong(long l) {
        // Values that fit in an int go through appendInt. For example, 5L calls appendInt(5),
        // while 4294967296L casts to 0, so it is written by String.valueOf.
        int i = (int)l;
        if (l == i) return appendInt((int)l);
        return appendRaw(String.valueOf(l));
    }

    public TextAppender appendInt(int i) {
        return  appendRaw(String.valueOf(i));
    }

    public TextAppender appendRepeated(char ch, int count) {
        // Lets a subclass reserve room for count chars before the loop; the default does nothing.
        ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            appendChar(ch);
        }
        return this;
    }

    protected void ensureCapacity(int count) {}

    public TextAppender append(char ch) {
        return appendChar(ch);
    }

    public TextAppender append(String s) {
        return appendText(s);
    }

    public TextAppender append(int i) {
        return appendInt(i);
    }

    public TextAppender append(long l) {
        return appendLong(l);
    }

    /** Same as appendSubstring: end is exclusive. */
    public TextAppender appendSegment(String s, int start, int end) {
        return appendSubstring(s, start, end);
    }

    /** Appends the chars of s from start to end (exclusive). */
    public TextAppender appendRange(String s, int start, int end) {
        return appendSubstring(s, start, end);
    }

    public TextAppender appendBuilder(CharArrayBuilder b) {
        return appendText(b == null ? null : b.toString());
    }

    /** Appends the dotted name. */
    public TextAppender appendQualified(prirono.QualifiedName name) {
        return appendText(name == null ? null : name.toString());
    }

    /** Appends the name of the file a piece of content comes from. */
    public TextAppender appendLocation(FileRef location) {
        return appendText(location == null ? null : location.getName());
    }
}

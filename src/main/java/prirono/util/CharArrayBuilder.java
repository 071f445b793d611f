package prirono.util;

import java.io.IOException;
import java.io.Writer;
import java.util.NoSuchElementException;

/** 
 * A cheap builder which is much lighter than StringBuilder.
 * The backing array grows by a factor of 1.5, or more if the added
 * content does not fit into that.
 */
public final class CharArrayBuilder extends TextAppender implements Renderable {
    private char chars[];
    private int count;

    public CharArrayBuilder(final int initialSize) {
	chars = new char[initialSize];
	count = 0;
    }

    public CharArrayBuilder() {
	this(16);
    }

    public CharArrayBuilder(final String initialString) {
	// A null string is stored as the text "(null)" rather than failing.
	final String actual = (initialString == null) ? "(null)" : initialString;
	chars = new char[actual.length()];
	appendText(actual);
    }

    protected void ensureCapacity(final int toAdd) {
	if (chars.length < count + toAdd) {
	    // Grows to 1.5 times the old length, or to the needed size plus one if that is larger;
	    // e.g. 16 chars with 30 to add gives 47, not 24.
	    final char[] tmp = new char[Math.max(chars.length * 3 / 2, count + toAdd + 1)];
	    System.arraycopy(chars, 0, tmp, 0, count);
	    chars = tmp;
	}
    }

    public int getLength() {
	return count;
    }

    /**
     * Growing pads with NUL chars; shrinking only moves the end and keeps the old chars in the
     * array.
     */
    public void setLength(final int len) {
	if (len > count) {
	    ensureCapacity(len - count);
	    while (count < len) {
		chars[count++] = '\000';
	    }
	} else {
	    count = len;
	}
    }

    /**
     * Dropping more than the current length empties the builder instead of failing; a negative
     * count is rejected.
     */
    public CharArrayBuilder dropLast(final int n) {
	if (n < 0)
	    throw new IllegalArgumentException();
	if (n >= count) {
	    count = 0;
	} else {
	    count -= n;
	}
	return this;
    }

    public void clear() {
	setLength(0);
    }

    public boolean isEmpty() {
	return count == 0 ? true : false;
    }

    /**
     * Only the upper bound is checked here; a negative position fails in the array access itself.
     */
    public void setCharAt(final int pos, final char ch) {
	if (pos >= count) {
	    throw new IndexOutOfBoundsException();
	}
	chars[pos] = ch;
    }

    /** Peek last char. Throws NoSuchElementException if can't be peeked. */
    public char peekLast() {
	if (count == 0) {
	    throw new NoSuchElementException();
	}
	return chars[count - 1];
    }

    @Override
    public TextAppender appendChar(final char ch) {
	return appendChar2(ch);
    }

    /** The number of chars; the same as getLength. */
    public int length() {
	return count;
    }

    /** The same as appendChar2. */
    public CharArrayBuilder addChar(final char ch) {
	return appendChar2(ch);
    }

    /** The same as appendChar2: the char goes in as it is. */
    public CharArrayBuilder appendRawChar(final char ch) {
	return appendChar2(ch);
    }

    public CharArrayBuilder appendChar2(final char ch) {
	if (chars.length < count + 1) {
	    ensureCapacity(1);
	}
	chars[count++] = ch;
	return this;
    }

    @Override
    public TextAppender appendCodePoint(final int unicode) {
	return appendCodePoint2(unicode);
    }

    /**
     * Values below 0x10000 are written as a single char; larger ones become a surrogate pair, e.g.
     * 0x1F600 gives 0xD83D then 0xDE00.
     */
    public CharArrayBuilder appendCodePoint2(final int unicode) {
	final int codePoint = unicode - 0x10000;
	// The char cast wraps codePoint back to the original value, since unicode minus 0x10000 is
	// negative here.
	if (codePoint < 0)
	    return appendChar2((char) codePoint);
	final int w2 = (codePoint >> 10) + 0xd800; // Upper bits, plus 0xD800
	final int w3 = (codePoint & ((1 << 10) - 1)) + 0xdc00;         // Lower 10 bits, plus 0xDC00
	appendChar2((char) w2);
	appendChar2((char) w3);
	return this;
    }

    @Override
    public TextAppender appendChars(final char chars[], final int start, final int len) {
	// Only grows when the range does not fit, so start and len must already lie inside the source
	// array.
	if (this.chars.length < count + len) {
	    ensureCapacity(len);
	}
	System.arraycopy(chars, start, this.chars, count, len);
	count += len;
	return this;
    }

    public TextAppender renderTo(final TextAppender appender) {
	appender.appendChars(chars, 0, count);
	return appender;
    }

    /** Same as appendText2. */
    public CharArrayBuilder appendString(final String element) {
	return appendText2(element);
    }

    public CharArrayBuilder appendText2(final String element) {
	final int len = element.length();

	ensureCapacity(len);
	element.getChars(0, len, chars, 0 + count);
	count += len;
	return this;
    }

    /**
     * Append a substring to the array.
     */
    @Override
    public TextAppender appendRange(final String element, final int start, int end) {

	// An inverted range appends nothing, and an end past the string is clamped to its length.
	if (start > end)
	    return this;

	if (element.length() < end)
	    end = element.length();

	final int len = end - start;

	ensureCapacity(len);
	element.getChars(start, end, chars, 0 + count);
	count += len;
	return this;
    }

    @Override
    public TextAppender appendLong(long l) {
	// Values that fit in an int take the shorter int path.
	if (l == (int) l)
	    return appendIntDigits((int) l);
	// Twenty chars cover a sign plus the nineteen digits of any long.
	ensureCapacity(20);
	if (l < 0L) {
	    // The minimum value cannot be negated, so its text is written directly.
	    if (l == Long.MIN_VALUE)
		return appendText2("-9223372036854775808");
	    else {
		l = -l;
		chars[count++] = '-';
	    }
	}
	if (l == Long.MAX_VALUE)
	    return appendText("9223372036854775807");
	boolean closed = false;
	// Digits are written in groups: an optional leading group above 10^10, then two groups of
	// five, e.g. 12345678901 gives "1", "23456", "78901".
	if (l >= 10000000000L) {
	    final int high = (int) (l / 10000000000L);
	    if (high < 100000) {
		appendDigits(false, high);
	    } else {
		final int lower = high / 100000;
		appendDigits(false, lower);
		appendDigits(true, high - lower * 100000);
	    }
	    l -= high * 10000000000L;
	    closed = true;
	}
	final int middle = (int) (l / 100000L);
	// The middle group is zero padded only when a higher group was already written.
	appendDigits(closed, middle);

	l -= middle * 100000L;

	final int remainder = (int) l;
	appendDigits(true, remainder);

	return this;
    }

    public CharArrayBuilder appendIntDigits(int value) {
	// Eleven chars cover a sign plus the ten digits of any int.
	ensureCapacity(11);
	if (value < 0) {
	    if (value == Integer.MIN_VALUE)
		return appendText2("-2147483648");
	    else {
		value = -value;
		chars[count++] = '-';
	    }
	}

	if (value == Integer.MAX_VALUE)
	    return appendText2("2147483647");
	if (value < 100000) {
	    appendDigits(false, value);
	    return this;
	}

	final int lower = value / 100000;
	appendDigits(false, lower);
	appendDigits(true, value - lower * 100000);

	return this;
    }

    /**
     * Writes value right aligned, in its natural width or as exactly five digits when closed;
     * value must stay below 100000.
     */
    private void appendDigits(final boolean closed, int value) {
	// A closed group always takes 5 digits, padded with leading zeros
	int end = count + 5;
	if (!closed && value < 10000) {
	    if (value < 100) {
		end -= value < 10 ? 4 : 3;
	    } else {
		end -= value < 1000 ? 2 : 1;
	    }
	}

	int i = end;
	while (value >= 10) {
	    // Division by 10 through multiplication and shifts
	    final int q = ((value >>> 1) * 52429) >>> 18;
	    chars[--i] = (char) (48 + (value - (q * 10)));
	    value = q;
	}
	chars[--i] = (char) (48 + value);
	// Fills the leading gap of a closed group with zeros, e.g. 42 becomes "00042".
	while (i > count) {
	    chars[--i] = '0';
	}
	count = end;
    }

    /**
     * Append an another CharArrayBuilder to this builder.
     */
    public TextAppender appendBuilder(final CharArrayBuilder element) {
	if (element == null) {
	    return appendText("(null)");
	}
	ensureCapacity(element.getLength());
	System.arraycopy(element.chars, 0, this.chars, count, element.getLength());
	count += element.getLength();
	return this;
    }

    @Override
    public String toString() {
	return new String(chars, 0, count);
    }

    public String substring(final int start, final int end) {
	return new String(chars, start, end - start);
    }

    public void writeTo(final Writer writer) throws IOException {
	writer.write(chars, 0, count);
    }

    /**
     * Shifts the tail right by the other builder's length and copies its content in at index;
     * index must lie between 0 and the current length.
     */
    public CharArrayBuilder insertBuilder(final int index, final CharArrayBuilder element) {
	final int need = element.count;

	if (need == 0) {
	    return this;
	}
	ensureCapacity(need);
	System.arraycopy(chars, index, chars, index + need, count - index);
	System.arraycopy(element.chars, 0, chars, index, need);
	count += need;
	return this;
    }

    /**
     * After every instance of a given char the content of the other 
     * builder is inserted.
     * @return this builder
     */
    public CharArrayBuilder replaceCharWith(final char ch, final CharArrayBuilder with) {
	final int len = with.getLength();
	if (len == 0) {
	    return this;
	}

	// First we count occurences of the char
	int occ = 0;
	int ix = 0;
	while (ix < count) {
	    if (chars[ix++] == ch) {
		occ++;
	    }
	}
	// If none where found we return now
	if (occ == 0) {
	    return this;
	}
	// Then we allocate enough space to hold that many instances
	final int newSize = len * occ;
	ensureCapacity(newSize);
	// Then we insert the replacements while walking in reverse
	// This ensures no invalidation of not copied data
	int oldIndex = count - 1;
	// Writing from the end backwards into the grown array means no unread char is overwritten
	// before it is copied.
	int newIndex = count + newSize - 1;

	while (oldIndex >= 0) {
	    final char currentChar = chars[oldIndex--];
	    if (currentChar != ch) {
		// If the character is not part of the source then it is simply copied
		chars[newIndex--] = currentChar;
		continue;
	    }
	    // We copy the other builder right after the occurence
	    newIndex -= len;
	    for (int j = 0; j < len; j++) {
		chars[newIndex + j + 1] = with.chars[j];
	    }
	    // We copy the char
	    chars[newIndex--] = ch;
	}
	count += newSize;
	return this;
    }

    @Override
    public TextAppender appendRaw(String input) {
	return appendText2(input);
    }

    /**
     * Puts N characters of a specific character into the char array. 
     */
    @Override
    public TextAppender appendRepeated(final char character, final int count2) {
	ensureCapacity(count2);
	for (int i = 0; i < count2; i++) {
	    chars[count++] = character;
	}
	return this;
    }

    /**
     * Removes a string range from this array and inserts another string in its place.
     */
    public CharArrayBuilder replaceRange(final int offset, int count2, final String value) {
	if (offset < 0 || count2 < 0) {
	    throw new IndexOutOfBoundsException();
	}
	final int len = value.length();
	if (count < offset + count2) {
	    count2 = count - offset;
	}
	ensureCapacity(offset + len - count2);
	if (len == count2)// Faster version
	{
	    value.getChars(0, len, chars, offset);
	} else {
	    final int rest = count - (offset + count2);
	    System.arraycopy(chars, offset + count2, chars, offset + len, rest);
	    value.getChars(0, len, chars, offset);
	    count += len - count2;
	}

	return this;
    }

    /**
     * Replaces every newline in builder with newLine.
     * Note that it replaces '\n' and '\r\n', but not a lone '\r'. 
     */
    public CharArrayBuilder replaceNewlines(final String newLine) {
	final int length = newLine.length();
	// An empty newLine deletes every line break, and a one char newLine replaces each break in
	// place, since the text cannot grow.
	if (length <= 1) {
	    final boolean delete = length == 1 ? false : true;
	    final char spaceSubstitute = delete ? ' ' : newLine.charAt(0);
	    int newEnd = 0;
	    for (int i = 0; i < count; i++) {
		final char now = chars[i];
		if (now == '\r' && i + 1 < count && chars[i + 1] == '\n') {
		    i++;
		} else if (now == '\n')// We will skip \r alone
		{
		    ;
		} else {
		    chars[newEnd++] = now;
		    continue;
		}
		if (!delete) {
		    chars[newEnd++] = spaceSubstitute;
		}
	    }
	    count = newEnd;
	    return this;
	}
	// First pass computes the final length so the array grows once and the copy can run backwards.
	int newerSize = 0;
	boolean hasNewline = false;
	for (int i = 0; i < count; i++) {
	    final char now = chars[i];
	    if (now == '\r' && i + 1 < count && chars[i + 1] == '\n') {
		hasNewline = true;
		newerSize += length;
		i++;
	    } else if (now != '\n') {
		newerSize++;
	    } else {
		hasNewline = true;
		newerSize += length;
	    }
	}
	if (!hasNewline) {
	    return this;
	}
	// With a newLine of two or more chars, every break turns into at least as many chars, so the
	// text never shrinks here.
	if (count > newerSize) {
	    throw new RuntimeException("Assertion failed in CharArray");
	}
	ensureCapacity(newerSize - count);
	final int oldIndex = count - 1;
	int newIndex = newerSize - 1;

	for (int i = oldIndex; i >= 0; i--) {
	    final char currentChar = chars[i];
	    if (currentChar != '\n') {
		// If the character is not part of a newline then it is simply copied
		chars[newIndex--] = currentChar;
	    } else {
		// The newline is replaced by newLine.
		// A \r before the \n belongs to the newline
		if (i > 0 && chars[i - 1] == '\r') {
		    i--;
		}
		newIndex -= length;
		for (int k = 0; k < newLine.length(); k++) {
		    chars[newIndex + k + 1] = newLine.charAt(k);
		}
	    }
	}
	count = newerSize;
	return this;
    }

    /**
     * Strips chars at or below space from both ends of the part after offset; the part before
     * offset stays unchanged.
     */
    public CharArrayBuilder trimRange(final int offset) {
	// First we drop characters at the end at the end that are whitespace
	while (count > offset && chars[count - 1] <= ' ') {
	    count--;
	}
	if (count <= offset) {
	    return this;
	}
	// Then we drop characters in then beginning that is whitespace
	int drop = offset;
	// No bounds check is needed because the first loop leaves a char above space at count minus
	// one.
	while (chars[drop] <= ' ') {
	    drop++;
	}
	if (drop > offset) {
	    System.arraycopy(chars, drop, chars, offset, count - drop);
	    count -= drop - offset;
	}
	return this;
    }

    public CharArrayBuilder trim() {
	return trimRange(0);
    }

    /** Return the index witin this builder, or -1.*/
    public int indexOf(final String text, int fromIndex) {
	final int lim = text.length();

	if (lim == 0) {
	    // An empty search text matches at fromIndex when it is not past the end.
	    return (fromIndex <= count) ? fromIndex : -1;
	}

	final int max = count - lim;
	final char first = text.charAt(0);
	for (int i = fromIndex; i <= max; i++) {
	    if (chars[i] == first) {
		int j = 1;
		while (true) {
		    if (j >= text.length()) {
			return i;
		    }
		    final char ch2 = text.charAt(j);
		    if (chars[i + j] != ch2) {
			break;
		    }
		    j++;
		}
	    }
	}
	return -1;
    }

    @Override
    public TextAppender appendInt(int value) {
	return appendIntDigits(value);
    }
}

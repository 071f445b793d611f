package prirono.util.xml;

import prirono.collections.util.CircularList;
import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;
import prirono.collections.util.MapCollection;
import prirono.util.StringUtil;
import prirono.util.TextAppender;

/**
 * Helpers for writing XML text.
 */
public final class XmlUtil {

	/**
	 * Interned so XmlFormatter can compare it by identity with the "\n" literal.
	 */
	public static final String lineSeparator = System.getProperty("line.separator").intern();

	/**
	 * Escape text into a given TextAppender. Escapes &amp;, the characters in
	 * noNL, control characters other than CR, LF and TAB, and non-printable
	 * non-ascii characters. The asciiOnly flag forces escape codes for all
	 * non-ascii characters. Entity names are taken from entityTable where
	 * known; otherwise numeric references are written.
	 */
	public static TextAppender escapeInto(TextAppender out, String text,
			String noNL, boolean asciiOnly, MapCollection entityTable) {
		if (entityTable == null)
			entityTable = EntityTable.entityCharMap;

		for (int i = 0; i < text.length(); i++) {
			int ch = text.codePointAt(i);
			// ASCII below 127 is copied as it is, unless it is '&', a character in noNL, or a
			// control character other than CR, LF and TAB.
			if (ch < 127) {
				if (ch == '&' || noNL.indexOf((char) ch) >= 0
						|| ch < ' '
						&& !(ch == '\r' || ch == '\n' || ch == '\t')) {
					// fall to the alphabet soup below...
				} else {
					out.appendChar((char) ch);
					continue;
				}
			} else {
				// A supplementary code point takes two chars, so the low surrogate is skipped.
				if (ch > 0xffff)
					i++;
				if (asciiOnly || !StringUtil.isPrintable(ch)) {
					// fall to the alphabet soup
				} else {
					out.appendCodePoint(ch);
					continue;
				}
			}

			// OK, we want some escape codes, go check what we know
			out.appendChar('&');

			String entityName;
			// An apostrophe and code points above 0xffff never use named entities; they always get
			// numeric references.
			if (ch != '\'' && ch <= 0xffff)
				entityName = (String) entityTable.get((char) ch);
			else
				entityName = null;

			if (entityName != null)
				out.appendText(entityName);
			else {
				out.appendChar('#');
				// Values below 1000 are written in decimal and larger ones in hex; for example 160
				// gives "&#160;" and 8364 gives "&#x20ac;".
				if (ch < 1000)
					out.appendInt(ch);
				else {
					out.appendChar('x').appendText(Integer.toHexString(ch));
				}
			}
			out.appendChar(';');
		}
		return out;
	}

	/**
	 * Writes a quoted attribute value. Plain ascii values without &lt;, &amp;
	 * and line breaks are written as they are, in double or single quotes;
	 * otherwise the value is escaped (see escapeInto) in double quotes.
	 */
	public static TextAppender writeAttributeValue(TextAppender out,
			String val, boolean asciiOnly, MapCollection entityTable) {
		// The fast path writes the value unescaped and picks a quote character that does not occur
		// in it. A value holding both quote kinds falls through to escaping.
		if (val.indexOf('<') < 0 && val.indexOf('&') < 0 && val.indexOf('\n') < 0
				&& StringUtil.isAscii(val))
			if (val.indexOf('"') < 0)
				return out.appendChar('"').appendText(val).appendChar('"');
			else if (val.indexOf('\'') < 0)
				return out.appendChar('\'').appendText(val).appendChar('\'');
		// Escaping '"' and '\n' here keeps the double-quoted value on one line and inside its
		// quotes.
		escapeInto(out.appendChar('"'), val, "&<\"\n", asciiOnly, entityTable)
				.appendChar('"');
		return out;
	}

	/**
	 * Collect the given entries into a list; entries that are not nodes are
	 * converted through their NodeProvider.
	 */
	public static CircularList toNodeList(Collection nodes) {
		CircularList tmp = new CircularList();
		for (IIterator it = nodes.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof XmlNode) {
				tmp.add(obj);
			} else {
				// An entry that is not an XmlNode must be a NodeProvider, otherwise the cast
				// throws ClassCastException.
				tmp.add(((NodeProvider) obj).toNode());
			}
		}
		return tmp;
	}

}

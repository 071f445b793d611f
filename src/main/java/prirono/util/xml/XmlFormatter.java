package prirono.util.xml;

import prirono.Log;
import prirono.collections.util.Comparators;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.KeyArrayMapIterator;
import prirono.collections.util.MapCollection;
import prirono.util.CharArrayBuilder;
import prirono.util.HtmlTags;
import prirono.util.StringUtil;
import prirono.util.TextAppender;

/**
 * Writes an <code>XmlNodeBase</code> to a <code>TextAppender</code>.
 */

public final class XmlFormatter {
	public final TextAppender out;

	/** If set, write short end tags, </> instead of </name> */
	public boolean shortEndTags;

	/**
	 * If set, write all non-ascii characters as escape codes even if their
	 * unicode values represent printable glyphs
	 */
	public boolean asciiOnly;

	/** If set, write children on new, indented lines */
	public boolean indentChildren;

	/** The character(s) generated for line breaks */
	public String lineSeparator;

	/** If set, skip output for many repeated child elements (more than 3) */
	public boolean collapseRepeats;

	/** If set, never write empty elements as self-closing tags */
	public boolean expandEmptyTags;

	/** If set, write token-valued attributes without quotes */
	public boolean unquotedAttributes;
	
	/** If set, write attributes in case-insensitive sorted order */
	public boolean sortAttributes;

	/** If set, indent lines with spaces */
	public boolean indentWithSpaces;
	
	/** If set, only HTML void elements are written as self-closing tags */
	public boolean htmlVoidTags;

	/**
	 * The entity names used when escaping characters.
	 */
	public final MapCollection entities = EntityTable.entityCharMap;

	/**
	 * Holds the elements whose open tag is written but whose end tag is not yet; a node met again
	 * while still here is a cycle, not a repeat.
	 */
	private final InsertionOrderSet visited = new InsertionOrderSet();
	/**
	 * Column on the current output line, kept up to date by every write so text and tags can track
	 * line position.
	 */
	private int column = 0;

	/** Construct a formatter for a given output */
	public XmlFormatter(TextAppender out) {
		this(out, 0);
	}

	/**
	 * Construct a formatter for a given output and given flags. The flags are
	 * a bit mask: 0x01 short end tags, 0x02 no indentation, 0x04 ASCII only,
	 * 0x08 OS line breaks, 0x10 collapse repeats, 0x20 expand empty tags,
	 * 0x40 unquoted token values, 0x80 unsorted attributes, 0x100 no space
	 * indentation.
	 */
	public XmlFormatter(TextAppender out, int flags) {
		this.out = out;
		shortEndTags = (flags & 0x01) != 0;
		asciiOnly = (flags & 0x04) != 0;
		indentChildren = (flags & 0x02) == 0;
		// XmlUtil.lineSeparator is interned, so writeText can compare lineSeparator to "\n" by
		// identity to see whether text needs rewriting.
		lineSeparator = ((flags & 0x08) == 0) ? "\n"
				: XmlUtil.lineSeparator;
		collapseRepeats = (flags & 0x10) != 0;
		expandEmptyTags = (flags & 0x20) != 0;
		unquotedAttributes = (flags & 0x40) != 0;
		// Inverted bits: a clear 0x80 means sorted, a clear 0x100 means space indentation, a clear
		// 0x02 means indented children.
		sortAttributes = (flags & 0x80) == 0;
		indentWithSpaces = (flags & 0x100) == 0;
	}

	/**
	 * We're writing the XmlNodeBase to a TextAppender.
	 */
	public void write(XmlNodeBase node) {
		writeNode(0, node);
	}

	/**
	 * Write a node with a given indent. This does recurse.
	 */
	void writeNode(int indent, XmlNodeBase node) {
		// Text nodes are written inline with no tags, and they never take part in cycle tracking.
		if (writeTextIfPresent(node)) // a text node (pcdata)
			return;

		// Write the open tag - returns true if children & end tag are needed
		if (!writeOpenTag(node, indent))
			return;

		boolean prevText = false;
		String lastBlock = null;
		int blockLength = 0;
		for (IIterator it = node.childIterator(); it.hasNext();) {
			XmlNodeBase child = (XmlNodeBase) it.next();

			// Maybe suppress excess repetitions
			if (collapseRepeats) {
				// A run of children with the same name is counted; the first three are written and
				// the rest are skipped. For example, six <row> children in a row give three
				// written rows and a notice of 3 more.
				if (child.getName3().equals(lastBlock)) {
					if (++blockLength > 3)
						continue;
				} else {
					// A run of more than three has just ended, so its notice is written before the
					// next name starts.
					if (blockLength > 3)
						writeRepeatNotice(indent + 2, lastBlock,
								blockLength - 3);
					lastBlock = child.getName3();
					blockLength = 1;
				}
			}

			boolean childText = (child.getText() != null);

			// Write a preceding line break if needed/wanted
			if (!prevText && indentChildren && !childText) {
				out.appendText(lineSeparator);
				if (indentWithSpaces)
					out.appendRepeated(' ', indent+2);
			}

			writeNode(indent + 2, child);

			prevText = childText;
		}

		// A run that reaches the last child has no following sibling to trigger its notice, so it
		// is written here.
		if (collapseRepeats && blockLength > 3)
			writeRepeatNotice(indent + 2, lastBlock, blockLength - 3);

		// The end tag is put on its own line only when the last child was not text; a node without
		// children gets a line break as well.
		if (indentChildren && !prevText) {
			out.appendText(lineSeparator);
			if (indentWithSpaces)
				out.appendRepeated(' ', indent);
		}

		writeEndTag(node);
	}

	/**
	 * Write inline text, if present for this node.
	 */
	private boolean writeTextIfPresent(XmlNodeBase node) {
		String text = node.getText();
		if (text != null) {
			writeText(text, true);
			return true;
		} else
			return false;
	}

	/**
	 * Write potentially offending text, with or without escaping.
	 */
	private void writeText(String text, boolean escape) {
		int lastNL = text.lastIndexOf('\n');

		// If we might need to apply a lineSeparator, rewrite line by line
		if (lineSeparator != "\n" && lastNL >= 0) {
			boolean first = true;
			for (String line : StringUtil.split(text, '\n', true)) {
				if (!first)
					out.appendText(lineSeparator);
				if (escape)
					XmlUtil.escapeInto(out, line, "&<>\r", asciiOnly, entities);
				else
					out.appendText(line);
				first = false;
			}
		} else if (escape)
			XmlUtil.escapeInto(out, text, "&<>\r", asciiOnly, entities);
		else
			out.appendText(text);

		if (lastNL >= 0) {
			// After a newline the column is the length of the last line; for example "ab\ncd"
			// gives 2.
			column = text.length() - (lastNL + 1);
		} else
			column += text.length();
	}

	/**
	 * Write a notice about very many occurrences of the same tag, if the user
	 * asked for that
	 */
	private void writeRepeatNotice(int indent, String name, int count) {
		out.appendText(lineSeparator).appendRepeated(' ', indent).appendText(
				"...").appendInt(count).appendText(" more nodes with name '")
				.appendText(name).appendText("'...");
	}

	/**
	 * Write the opening tag and (optionally) all the attributes.
	 */
	private boolean writeOpenTag(XmlNodeBase node, int indent) {
		String name = node.getName3();

		// Special case for comments
		if (name == "!--") {
			out.appendText("<!--");
			column += 4;
			writeText(node.resolveEntityOrDefault("text", " "), false);
			out.appendText("-->");
			column += 3;
			return false;
		}

		column += 1 + name.length();
		out.appendChar('<').appendText(name);

		IMapIterator attribs;
		if (sortAttributes) {
			MapCollection attr = node.getAttributes();
			String ka[] = new String[attr.size()];
			attr.keys(ka);
			// Sorting ignores case, so the order does not depend on the attribute map's iteration
			// order.
			prirono.util.ArrayUtil.sortWithComparator(Comparators.CASE_INSENSITIVE_ORDER, ka);
			attribs = new KeyArrayMapIterator(ka,attr);
		} else
			attribs = node.attributeIterator();

		// col is -1 until the first attribute; it then starts at indent, and each later attribute
		// adds one for the separating space.
		int col = -1;
		boolean usedQuot = false;
		while (attribs.hasNext()) {
			String key = (String) attribs.next();
			String val = (String) attribs.value();

			if (col != -1)
				col += 1;
			else
				col = indent;
			CharArrayBuilder bld = new CharArrayBuilder();
			bld.appendText(key).appendChar('=');
			if (unquotedAttributes && XmlParser.isValidToken(val)) {
				bld.appendText(val);
				// Records whether the last attribute was unquoted; a space before "/>" keeps the
				// slash from running into the unquoted value.
				usedQuot = true;
			} else {
				XmlUtil.writeAttributeValue(bld, val, asciiOnly, entities);
				usedQuot = false;
			}

			// An attribute moves to a new line only past column 80, and only when the line already
			// holds more than the indent plus 4, so a very long single attribute does not loop
			// into empty lines.
			if (indentChildren && (col += bld.getLength()) > 80
					&& col > indent + 4) {
				out.appendText(lineSeparator).appendRepeated(' ', indent + 4);
				column = indent + 3;
				col = indent + 4 + bld.getLength();
			} else
				out.appendChar(' ');
			out.appendBuilder(bld);
			column += 1 + bld.getLength();
		}

		if (node.childCount() == 0 && canSelfClose(name)) {
			if (usedQuot) {
				column += 1;
				out.appendChar(' ');
			}
			out.appendText("/>");
			column += 2;
			return false;
		}

		// add returns false when the node is already open higher up. In that case the tag is
		// closed with a marker and its children are not written, which stops unbounded recursion.
		if (visited.add(node)) {
			out.appendChar('>');
			column += 1;
			return true;
		}

		Log.log("Recursive XML detected!", 5, "XMLfmt");
		out.appendText("/CYCLE/>");
		column += 8;
		return false;
	}

	private boolean canSelfClose(String name) {
		// With htmlVoidTags, only void elements self-close, even when expandEmptyTags is not set.
		return (htmlVoidTags) ? HtmlTags.isEmptyElement(name) : !expandEmptyTags;
	}

	/**
	 * Write the ending tag.
	 */
	private void writeEndTag(XmlNodeBase node) {
		// The node is removed here so the same node may appear again elsewhere, as long as it is
		// not nested inside itself.
		visited.remove(node);
		if (shortEndTags) {
			out.appendText("</>");
			column += 3;
		} else {
			out.appendText("</").appendText(node.getName3()).appendText(">");
			column += 3 + node.getName3().length();
		}
	}
}

package prirono.util.xml;

import prirono.collections.util.CircularList;
import prirono.util.CharArrayBuilder;
import prirono.util.FileRef;

/**
 * A ContentBuilder is a collection of nodes to become children to an XmlNode.
 */
public final class ContentBuilder {
	private final CircularList nodes;

	private FileRef textLocation;

	private FileRef lastLocation;

	private final CharArrayBuilder text;

	boolean hasLocation;

	final XmlParser owner;

	public ContentBuilder(XmlParser owner) {
		this.owner = owner;
		nodes = new CircularList();
		textLocation = null;
		lastLocation = null;
		text = new CharArrayBuilder();
	}

	/**
	 * Append a single text character, remembering the parser's current
	 * location.
	 */
	public void appendChar(char ch) {
		// Each appended character updates lastLocation, so it ends up at the last character.
		text.appendChar2(ch);
		lastLocation = owner.location;
	}

	/**
	 * Append a whitespace character. It keeps a location only in content that keeps locations,
	 * so whitespace alone between plain XML elements is dropped.
	 */
	public void addWhitespace(char ch) {
		text.appendChar2(ch);
		if (hasLocation)
			lastLocation = owner.location;
	}

	/**
	 * Get the TextAppender set up to write new text. Ensures that a new text
	 * node is created later, using the thisLocation, if not previously set up.
	 */
	public CharArrayBuilder beginText(FileRef thisLocation) {
		if (textLocation == null)
			textLocation = thisLocation;
		return text;
	}

	/**
	 * Flush a previously found text to an element in the list, creating a
	 * textnode. If there seems to have been text without a location set, use
	 * the location of the last appended character.
	 */
	private void flushText() {
		// Text with no location is kept only once some earlier text node in this builder had a
		// location; otherwise it is dropped.
		if (textLocation != null) {
			nodes.add(new TextNode(textLocation, text.toString()));
			hasLocation = true;
		} else if (lastLocation != null && hasLocation) {
			nodes.add(new TextNode(lastLocation, text.toString()));
		}

		// The buffer and locations are always reset, so text that was dropped is not carried into
		// the next node.
		text.clear();
		textLocation = null;
		lastLocation = null;
	}

	/**
	 * Add a node to the content of the document, after flushing any pending
	 * text.
	 */
	public void addNode(XmlNode node) {
		flushText();
		nodes.add(node);
	}

	/** Import the content from another list. */
	public void addContent(ContentBuilder content) {
		flushText();
		// The other builder's nodes are added one by one.
		nodes.addAll(content.takeNodes());
	}

	/** Flush pending text and return the collected nodes. */
	public CircularList takeNodes() {
		flushText();
		return nodes;
		}
}

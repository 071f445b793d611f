package prirono.util.xml;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.util.Described;

/*
 * A pcdata node: a node holding just text, located at the location of the
 * given context.
 */

public final class TextNode extends XmlNode {

	public String text;

	public TextNode(Described descr, String text) {
		super("<pcdata>",
				new HashMap(), new CircularList(),descr==null?null:descr.getDescriptor());
		this.text = text;
	}

	/** Return the text */
	public String getText() {
		return text;
	}
}

/*
 * Serves a directory element whose content is encoded in its own name. The text after the INLINE.
 * prefix is decoded and parsed as XML once, at construction, and every subscriber receives that
 * same node, with both times set to Long.MAX_VALUE. Updates are only logged and change nothing.
 */
package prirono;

import prirono.util.BaseCodec;
import prirono.util.ContextException;
import prirono.util.TextReason;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public final class InlineElement extends Element{

    private final TimedNode element;

    InlineElement(final String name) {
	super(name);
	if(!name.startsWith("INLINE.")) {
	    Assert.check(false, "prirono.directory.client.InlineElement.java(InlineElement.java:18)");
	}
	final String xmlText = BaseCodec.decodeSafeString(name.substring("INLINE.".length()));
	XmlNode node = null;
	try {
	    node = XmlParser.parseStringWithSource(new TextReason("Inline data"), xmlText);
	}
	catch(ContextException x) {
	    // Parse errors are logged rather than thrown, leaving node null inside the TimedNode.
	    Log.log(x, "While parsing inline key: " + name, 12, "dirclient");
	}
	element = new TimedNode(node, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    @Override
    TimedNode subscribe(final ElementListener listener) {
	return element;
    }

    @Override
    void update(final TimedNode newNode) {
	Log.log("Attempt to update inline element " + name, 138, "dirclient");
    }

    /**
     * Inline content is fixed by its name and keeps no listeners, so there is nothing to drop.
     */
    @Override
    void unsubscribe(final ElementListener listener) {
    }
}

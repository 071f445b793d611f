/*
 * Reads a strmap XML element into a map from each str child's id to its text, and rejects
 * duplicate ids. expandReferences returns a new map in which every $(name) in a text is replaced
 * by the text stored under name in the input map. Each replacement is rescanned from the start, so
 * references inside inserted text are expanded too.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlNode;

public final class StringTable implements Tagged {
	
	public static HashMap parseStrings(XmlNode x) throws ContextException {
		
		x.checkName("strmap");
		
		final HashMap strings = new HashMap(x.getChildCount());
		
		for(final IIterator i = x.getChildList().iterator(); i.hasNext();) {
			
			final XmlNode msg = (XmlNode) i.next();
			
			// Children with any other name are skipped without error.
			if(msg.getName3() != "str") continue;
			
			final String key = AttributeParser.requireAttribute(msg, "id");
			final String text = AttributeParser.requireAttribute(msg, "text");
			if(key != null && text != null && strings.put(key, text) != null) throw new ContextException(x, "Duplicate message: " + key);
			
		}
		
		return strings;
	}
	
	public static HashMap expandReferences(HashMap strings) throws ContextException {
		
		final HashMap result = new HashMap(strings.size());
		
		for(final IMapIterator e = strings.mapIterator(); e.hasNext();) {
			
			final String key = (String) e.next();
			String text = (String) e.currentValue();
			
			int count = 0;
			
			while(true) {
				
				// The first $( is searched from the start each time, so with a = "x $(b)" and b =
				// "$(c)" and c = "y", a expands to "x y" in two passes.
				final int y = text.indexOf("$(");
				if(y == -1) break;
				
				final int z = text.indexOf(")", y);
				if(z == -1) throw new ContextException("Unterminated $(");
				final String ref = text.substring(y + 2, z);
				
				final String value = (String) strings.get(ref);
				// A reference to a missing id, or a $( with no closing parenthesis, aborts the
				// whole expansion.
				if(value == null) throw new ContextException("Unknown string: "+ref);
				
				text = text.substring(0, y) + value + text.substring(z + 1);
				// A cycle such as a = "$(a)" always finds another reference and throws after the
				// 1002nd replacement.
				if(count > 1000) throw new ContextException("Selfreffering expandsion?");
				++count;
			}
			
			result.put(key, text);
		}
		
		return result;
	}
	
}

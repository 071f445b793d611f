/*
 * Receives one key and value pair and may reject it with ContextException.
 */
package prirono;

import prirono.util.ContextException;

public interface StringPairHandler {
	
	void setProperty(String key, String value) throws ContextException;
	
}

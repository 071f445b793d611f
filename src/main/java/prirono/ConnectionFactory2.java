package prirono;

import prirono.util.xml.XmlNodeBase;

/**
 * The configuration a session reads its settings from.
 */
public interface ConnectionFactory2 {

	/**
	 * The settings node.
	 */
	XmlNodeBase getHeaders();
}

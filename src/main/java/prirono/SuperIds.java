/*
 * Declares fixed identifier strings and resolves the "superid" entity from an XmlResolver. Each
 * constant passes through register while the class initialises, so LOCK collects all three in
 * declaration order. getSuperIdOr falls back to a default, and getSuperId may throw
 * ContextException.
 */
package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.util.ContextException;
import prirono.util.xml.XmlResolver;

public final class SuperIds {
	public static final InsertionOrderSet LOCK = new InsertionOrderSet();

	public static final String BOOSTER = register("booster");

	public static final String GRIDSERVER = register("gridserver");

	public static final String UNICASTSERVER = register("unicastserver");

	public static final String getSuperIdOr(XmlResolver resolver, String defaultValue) {
		return resolver.resolveEntityOrDefault("superid", defaultValue);
	}

	public static final String getSuperId(XmlResolver resolver) throws ContextException {
		return resolver.resolveEntity("superid");
	}

	private static final String register(String id) {
		LOCK.add(id);
		return id;
	}
}

package prirono.util.xml;

import prirono.util.ContextException;
import prirono.util.Described;

/** Resolves entity names. */
public interface XmlResolver {
    /** Get the value of an entity. */
    String resolveEntity(String name) throws ContextException;

    /** Get the value of an entity, or deflt. */
    String resolveEntityOrDefault(String name, String deflt);

    /** Test if the name is a known entity. */
    boolean isKnownEntity(String name);

    /** Get the source description for a name. */
    Described getNode(String name);
}
// prirono/util/xml/XmlResolver.java endmodule

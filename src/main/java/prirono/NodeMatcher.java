package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlResolver;

/**
 * Identifies an address property.
 */
public class NodeMatcher {
    //==============================================================================================
    //  Our data variables
    //==============================================================================================
    public final String name;
    /**
     * Exactly one exclusion bit out of 8, 16, 32 or 64 (mask 120) must be set, and at least one of
     * bits 2 and 4 (mask 6). Bit 1 excludes the property from ConfigNode.equals. Bit 8 must match
     * in isCompatibleWith. Bit 16 on the other node, or bit 32 on this one, blocks compatibility.
     * Bit 32 also marks it for copyFlagged. Bit 64 keeps it out of buildXml. Example: SERVERID 67
     * = 64|2|1.
     */
    public final int flags;

    public Object readString(XmlResolver tag) throws ContextException {
        String s = AttributeParser.requireAttribute(tag, name);
        // Interned, so equal values share one String instance.
        return s.intern();
    }

    public boolean accepts(ConfigNode c) {
        return true;
    }

    public boolean isValidValue(Object value) {
        return value instanceof String;
    }

    public final String asString(Object value) {
        // value must not be null.
        return value.toString();
    }

    //==============================================================================================
    //  A list where all subclasses register them self
    //==============================================================================================

    private static final CircularArrayList registry = new CircularArrayList();
    private static NodeMatcher[] allValues;

    /**
     * Built once from the registry in registration order and cached. Every caller gets the same
     * array.
     */
    public static NodeMatcher[] values() {
        NodeMatcher[] values = allValues;
        if (values == null) {
            values = new NodeMatcher[registry.size()];
            registry.keys(values);
            allValues = values;
        }
        return values;
    }

    //==============================================================================================
    //  Standard object methods
    //==============================================================================================

    @Override
    public final String toString() {
        return (new StringBuilder()).append("address property '").append(name).append('\'').toString();
    }

    //==============================================================================================
    //  The constructor also adds it to the list
    //==============================================================================================

    NodeMatcher(String name, int flags) {
        this.name = name;
        this.flags = flags;
        // The Exclusion flags are mutual exclusive
        int exclusionFlag = flags & 120;
        if ((exclusionFlag != 64) && (exclusionFlag != 8) && (exclusionFlag != 16) && (exclusionFlag != 32))
            Assert.checkValid(false, "prirono.socket3.properties.AddressProperty.java(AddressProperty.java:299)");
        // At least one visibility flag must be set
        if ((flags & 6) == 0)
            Assert.checkValid(false, "prirono.socket3.properties.AddressProperty.java(AddressProperty.java:303)");
        // All matchers must be created before values() is first called; later ones fail this
        // check.
        if (allValues != null)
            Assert.checkValid(false, "prirono.socket3.properties.AddressProperty.java(AddressProperty.java:305)");
        // Static fields initialize in textual order, so registry must stay declared above the
        // constants below, or it would still be null here.
        registry.add(this);
        // Drops any cached array so the next values() includes this entry.
        allValues = null;
    }

    //==============================================================================================
    //  An entry for the server name
    //==============================================================================================
    public static final NodeMatcher SERVERID = new NodeMatcher("*SERVERID*", 67);

    //==============================================================================================
    //  An entry for the server location
    //==============================================================================================
    public static final NodeMatcher LOCATION = new SdTypeMatcher("*LOCATION*", 71);

    //==============================================================================================
    //  An entry for the server priority
    //==============================================================================================
    public static final NodeMatcher PRIORITY = new IntParameter("priority", 10);

    //==============================================================================================
    //  An entry for the primary network
    //==============================================================================================
    public static final NodeMatcher PNET = new SocketKindSpec("pnet", 39);

    //==============================================================================================
    //  An entry for the filter
    //==============================================================================================
    public static final NodeMatcher FILTER = new XmlValueType("filter", 148);

    //==============================================================================================
    //  An entry for the authorization
    //==============================================================================================
    public static final NodeMatcher AUTHORIZATION = new TypedFilter("authorization", 146);

    //==============================================================================================
    //  An entry for the paramsServer
    //==============================================================================================
    public static final NodeMatcher PARAMS_SERVER = new ProxyType("paramsServer", 20);

    //==============================================================================================
    //  An entry for the paramsClient
    //==============================================================================================
    public static final NodeMatcher PARAMS_CLIENT = new ProxyType("paramsClient", 18);

    //==============================================================================================
    //  An entry for symmetric connections
    //==============================================================================================
    public static final NodeMatcher SYMMETRIC = new KrMessageFilter("symmetric", 22);

    //==============================================================================================
    //  An entry for the allowEmptyPost
    //==============================================================================================
    public static final NodeMatcher ALLOW_EMPTY_POST = new AcceptFilter("allowEmptyPost", 18);

    //==============================================================================================
    //  An entry for the debug flag
    //==============================================================================================
    public static final NodeMatcher DEBUG = new SocketFilter("DEBUG", 0xe, null, null);

    //==============================================================================================
    //  An entry for sockets that are run in the core
    //==============================================================================================
    public static final NodeMatcher IN_SOCKET_CORE = new TypedPacketFilter("inSocketCore", 34);

    //==============================================================================================
    //  An entry for the XML element a node's properties were resolved from
    //==============================================================================================
    public static final NodeMatcher ROOT = new XmlValueType("*ROOT*", 67);

    //==============================================================================================
    //  An entry for addresses that are never reached through a proxy
    //==============================================================================================
    public static final NodeMatcher NO_PROXY = new SocketFilter("noProxy", 14, null);

    //==============================================================================================
    //  An entry for the suffix added to the names of connections to an address
    //==============================================================================================
    public static final NodeMatcher NAME_SUFFIX = new NodeMatcher("nameSuffix", 10);
}

package prirono;

/**
 * Names of the configuration root elements that describe the kind of node; the parser interns
 * element names, so they may be compared by reference.
 */
public final class NodeType {
    /** A light node with few resources. */
    public static final String LIGHT = "light";
    /** A node embedded in another program. */
    public static final String EMBEDDED = "embedded";
    /** A node that only reacts to others. */
    public static final String PASSIVE = "passive";

    private NodeType() {
    }
}

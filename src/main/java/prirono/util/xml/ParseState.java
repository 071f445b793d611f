package prirono.util.xml;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;

/** XML information gathered during parsing: the attributes of the
  * &lt;?xml?&gt; declaration, the top-level nodes and the DOCTYPE. */
public final class ParseState {
    public final HashMap attributes = new HashMap();
    /**
     * Not final: parseDocument replaces it with the builder's nodes, and parseRoot requires
     * exactly one.
     */
    public CircularList children = new CircularList();
    public String doctypeName = null; // Root element info.
    public DoctypeDecl doctype = null;

    public ParseState() {
    }
}
// prirono/util/xml/ParseState.java endmodule

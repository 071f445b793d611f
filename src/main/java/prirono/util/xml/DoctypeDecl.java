package prirono.util.xml;

import prirono.util.FileRef;

public final class DoctypeDecl {
    public String publicId; // optional, unquoted
    public String systemId; // required, unquoted

    /**
     * Location when the keyword was read; readExternalId reports errors there.
     */
    FileRef source;

    public DoctypeDecl() {
    }
}
// prirono/util/xml/DoctypeDecl.java endmodule

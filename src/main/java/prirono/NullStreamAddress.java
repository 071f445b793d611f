/*
 * An address that can never be reached: sessions and listeners created from it are built with
 * fixed codes, and it has no parent. Its only state is a reason string, which renderTo shows as
 * (reason) and which supplies its hash.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A stream address that cannot be reached.
 */
public final class NullStreamAddress extends ComponentMapper {
    /**
     * Shared instance with the reason null-stream.
     */
    public static final ComponentMapper NULL_STREAM = new NullStreamAddress("null-stream");

    final String reason;

    public NullStreamAddress(String reason) {
        super(null);
        this.reason = reason;
    }

    @Override
    public ConnectingStream createSession(SocketSystem setup, ConnectOptions options, OctoBuffer buffer) {
        return ConnectingStream.create(setup, this, 40003);
    }

    @Override
    public Listener createBase(SocketSystem setup) {
        return Acceptor.listen(setup, this, "Null address", 40106);
    }

    @Override
    public ComponentMapper withProperties(TransformContext context) {
        return this;
    }

    @Override
    protected boolean isValidValue(Object o) {
        // Only this very instance counts as a valid value.
        if (o == this) return true;
        return false;
    }

    @Override
    public int getPriority() {
        return 1000;
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        if (this.reason != "") map.put("why", reason);
        return new XmlNode("unknown", map);
    }

    public TextAppender renderTo(TextAppender appender) {
        return appender.appendChar('(').appendText(reason).appendChar(')');
    }
}

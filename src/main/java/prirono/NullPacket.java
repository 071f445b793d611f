package prirono;

import prirono.collections.util.HashMap;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A packet address that cannot be reached: listening on it and connecting to it both fail at
 * once. SocketSystem reports it when none of the addresses it was given has a route.
 */
public final class NullPacket extends AbstractPacketFactory {

    /**
     * Shared instance whose reason is "null-packet".
     */
    public static final AbstractPacketFactory NULL_PACKET = new NullPacket("null-packet");

    final String reason;

    public NullPacket(String reason) {
        super(null);
        this.reason = reason;
    }

    @Override
    public Delegate create(SocketSystem system) {
        return SocketListener.listen(system.component, this, "Null address", 40106);
    }

    @Override
    public ErrorResult create(SocketSystem system, ConnectOptions options, OctoBuffer buffer) {
        return ErrorResult.withCode(system, this, 40003);
    }

    @Override
    public AbstractPacketFactory withSettings(TransformContext context) {
        return this;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return this;
    }

    @Override
    protected boolean isValidValue(Object o) {
        // Only the very same instance matches, even when two reasons are equal.
        return o == this;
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
    public int getPriority() {
        // Unreachable, so it ranks after every real address.
        return 1000;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        if (reason.length() != 0) map.put("why", reason);
        return new XmlNode("unknown", map);
    }

    public TextAppender renderTo(TextAppender appender) {
        return appender.appendChar('(').appendText(reason).appendChar(')');
    }
}

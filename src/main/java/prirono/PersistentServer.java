package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A stream address that stays bound to its server: it may wrap an inner address of the same
 * kind, is a wildcard while a part of it is left open, and carries a level that orders it
 * among other addresses. Its counted connections answer with a two byte prefix.
 */
public abstract class PersistentServer extends PrefixSpec {

    protected PersistentServer(MapCollection properties) {
        super(properties, 2);
    }

    /**
     * True if the other is the same address.
     */
    public abstract boolean sameAs(Object other);

    /**
     * True if some part of the address is left open, as a wildcard prefix is until bound.
     */
    public abstract boolean isResolved();

    /**
     * The level of the address; a wrapping address is above the one it wraps.
     */
    public abstract int level();

    protected abstract XmlNode toXmlNode(HashMap attributes);

    @Override
    public abstract PersistentServer withProperties(TransformContext context);

    @Override
    protected final boolean isValidValue(Object other) {
        return sameAs(other);
    }

    @Override
    protected final XmlNode fromMap(HashMap map) {
        return toXmlNode(map);
    }

    @Override
    public final ConfigNode withParameter(TransformContext context) {
        return withProperties(context);
    }

    /**
     * The kind of the address it wraps, or 0.
     */
    @Override
    public int getKind() {
        final ConfigNode parent = getParent();
        return parent == null ? 0 : parent.getKind();
    }

    public TextAppender renderTo(TextAppender target) {
        final ConfigNode parent = getParent();
        target.appendText(getClass().getName());
        if (parent != null) target.appendChar('(').appendText(parent.toString()).appendChar(')');
        return target;
    }

    /**
     * The cost of the address: its level.
     */
    public final int getPriority() {
        return level();
    }

    /**
     * The address is a wildcard while some part of it is left open; see isResolved.
     */
    @Override
    public final boolean isWildcard() {
        return isResolved();
    }
}

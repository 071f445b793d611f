package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MultiMap;
import prirono.collections.util.PropertyMap;
import prirono.collections.util.WritableMap;

/**
 * A transform applied to an address tree: each node gets its properties recomputed, first by
 * filter (which may drop entries) and then by applyTo (which may add, change or remove them),
 * and inner addresses are transformed in turn. A node whose properties do not change keeps its
 * own map, so that unchanged nodes can be reused. PRIMARY and SECONDARY change nothing; the
 * nodes themselves treat them specially (SECONDARY drops reuseAddr, for example).
 */
public class TransformContext implements AddressTransformer {

    /** The transform for primary listen and connect addresses. */
    public static final TransformContext PRIMARY = new TransformContext(false);

    /** The transform for secondary addresses. */
    public static final TransformContext SECONDARY = new TransformContext(false);

    /** Whether the transform labels the nodes it builds. */
    protected final boolean labeled;

    protected TransformContext(boolean labeled) {
        this.labeled = labeled;
    }

    /**
     * Computes the properties the node has after this transform; the node's own map if nothing
     * changes.
     */
    public MapCollection computeMap(ConfigNode node) {
        final MultiMap rules = new MultiMap();
        for (IMapIterator it = node.properties.mapIterator(); it.hasNext();) {
            final Object key = it.next();
            rules.put(key, it.value());
        }
        filter(rules, node);
        final HashMap result = new HashMap();
        for (IMapIterator it = rules.mapIterator(); it.hasNext();) {
            final Object key = it.next();
            result.put(key, it.value());
        }
        applyTo((PropertyMap) result, node);
        applyTo((WritableMap) result, node);
        return sameEntries(result, node.properties) ? node.properties : result;
    }

    /**
     * Drops the entries the transform does not keep; the default keeps all.
     */
    protected void filter(MultiMap rules, ConfigNode node) {
    }

    /**
     * Sets the properties the transform reads; the default sets none.
     */
    protected void applyTo(PropertyMap target, ConfigNode node) {
    }

    /**
     * Writes or removes the properties the transform changes; the default changes none.
     */
    protected void applyTo(WritableMap target, ConfigNode node) {
    }

    /**
     * Transforms one entry of an address set.
     */
    public AddressSet transform(ConfigNode entry) {
        return entry.withParameter(this);
    }

    /**
     * Transforms every entry of the set.
     */
    public AddressSet map(AddressSet addresses) {
        return addresses.transformEach(this);
    }

    public ComponentMapper map(ComponentMapper inner) {
        return inner.withProperties(this);
    }

    /**
     * Transforms an inner packet address.
     */
    public AbstractPacketFactory applyTo(AbstractPacketFactory inner) {
        return inner.withSettings(this);
    }

    public AbstractPacketFactory mapSocket(AbstractPacketFactory inner) {
        return applyTo(inner);
    }

    public PersistentServer transform(PersistentServer inner) {
        return inner.withProperties(this);
    }

    public HttpAddress transform(HttpAddress inner) {
        return (HttpAddress) inner.withParameter(this);
    }

    public HttpAddress transformAddress(HttpAddress inner) {
        return transform(inner);
    }

    public Host transform(Host inner) {
        return inner.rebase(this);
    }

    private static boolean sameEntries(MapCollection a, MapCollection b) {
        if (a.size() != b.size()) return false;
        for (IMapIterator it = a.mapIterator(); it.hasNext();) {
            final Object key = it.next();
            final Object value = it.value();
            if (value != b.get(key)) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        if (this == PRIMARY) return "primary transform";
        if (this == SECONDARY) return "secondary transform";
        return (labeled ? "labeling " : "") + getClass().getName();
    }

    /**
     * The transform that gives addresses their default form; it is the one transform that clears
     * the taint of an address.
     */
    public static final TransformContext DEFAULT_FILTER = new TransformContext(false);
}

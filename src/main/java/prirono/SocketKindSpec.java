package prirono;

/**
 * The name of the network an address belongs to. It is set on the outermost address of a
 * chain, the one without a parent.
 */
public final class SocketKindSpec extends NodeMatcher {
    SocketKindSpec(String name, int flags) {
        super(name, flags);
    }

    @Override
    public boolean accepts(ConfigNode node) {
        return node.getParent() == null;
    }
}

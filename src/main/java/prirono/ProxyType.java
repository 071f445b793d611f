package prirono;

/**
 * The parameters a proxy is given for one side of a stream connection; they apply to stream
 * addresses only.
 */
public final class ProxyType extends NodeMatcher {
    ProxyType(String name, int flags) {
        super(name, flags);
    }

    @Override
    public boolean accepts(ConfigNode node) {
        return node instanceof ComponentMapper;
    }
}

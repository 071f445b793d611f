/*
 * An address set that stays empty: every instance equals every other with hash 0, setEntries
 * ignores its input, transformEach returns the same instance and count is always 0.
 */
package prirono;

import prirono.util.TextAppender;

/**
 * An address set without any entries.
 */
public final class EmptyProxyList extends AddressSet {
    /**
     * A single zero-length array per instance, returned by each getEntries call.
     */
    private final ConfigNode[] entries = new ConfigNode[0];

    @Override
    public boolean equals(Object o) {
        return o instanceof EmptyProxyList;
    }

    @Override
    public ConfigNode[] getEntries() {
        return entries;
    }

    @Override
    public ConnectionList getType() {
        return new EmptyRouteList(this);
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void setEntries(ConfigNode[] entries) {
    }

    @Override
    public AddressSet transformEach(AddressTransformer transformable) {
        return this;
    }

    @Override
    public int count() {
        return 0;
    }

    public TextAppender renderTo(TextAppender appender) {
        return appender.appendText("{}");
    }
}

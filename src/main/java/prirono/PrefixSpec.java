package prirono;

import prirono.collections.util.MapCollection;

/**
 * A stream address whose counted connections are answered with a prefix of a fixed number of
 * bytes before the stream carries data.
 */
public abstract class PrefixSpec extends ComponentMapper {

    /** The number of bytes of the prefix answer. */
    final int prefixLength;

    protected PrefixSpec(MapCollection properties, int prefixLength) {
        super(properties);
        this.prefixLength = prefixLength;
    }
}

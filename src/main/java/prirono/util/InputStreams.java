package prirono.util;

import java.io.InputStream;

/**
 * Adapts plain input streams for the parsers that read an {@link AbstractInput}.
 */
public final class InputStreams {

    private InputStreams() {
    }

    public static AbstractInput wrap(InputStream stream) {
        return StreamAdapter.wrap(stream);
    }
}

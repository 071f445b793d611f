package prirono.util;

import prirono.Clock;

/**
 * Creates a {@link Handle}, but must get a Clock passed.
 */
public interface ResultFactory {
    /**
     * The clock passed in is handed to the created handle.
     */
    public Handle create(final Clock clock);
}

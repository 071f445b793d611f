package prirono.util;

/**
 * Holds a text value for a runtime context.
 */
public final class StringHolder {

    public StringHolder() {
    }
}

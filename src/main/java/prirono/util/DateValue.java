package prirono.util;

/**
 * A date read from text, such as an HTTP date header.
 */
public interface DateValue {
}

/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package prirono.util;

public final class RuntimeDecodeException extends RuntimeException {
}

/*
 * Extends Throwable directly rather than Exception, and adds no members.
 */
package prirono;

public final class ReaderException extends Throwable {

} // ReaderException

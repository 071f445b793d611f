/*
 * Declares a single method that reports a count as an int.
 */
package prirono;

public interface Countable {
    int count();
}

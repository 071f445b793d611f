/*
 * Empty marker interface; StatusedRequest is the only type shown implementing it.
 */
package prirono;

public interface Tag3 {}

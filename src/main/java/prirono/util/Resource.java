/*
 * Empty interface; ComponentFactory.createHandle takes one but ignores it.
 */
package prirono.util;

public interface Resource {}

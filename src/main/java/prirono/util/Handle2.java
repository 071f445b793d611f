/*
 * Empty interface declaring no methods.
 */
package prirono.util;

public interface Handle2   {
}

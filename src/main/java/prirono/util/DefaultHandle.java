/*
 * Empty Handle2 implementation with a package-private constructor; ComponentFactory.createHandle
 * creates it.
 */
package prirono.util;

public  class DefaultHandle implements Handle2 {
    DefaultHandle() {
        
    }
}

/*
 * Factory whose createHandle ignores its Resource and returns a new DefaultHandle.
 */
package prirono.util;

import prirono.Factory;

public final class ComponentFactory implements Factory {

    public static Handle2 createHandle(Resource _resource ) {
        return new DefaultHandle();
    }


}

/*
 * Removes one key from a shared map when run, so the removal can be handed on as a Runnable;
 * toString names the map and key.
 */
package prirono.util;

import prirono.collections.util.SharedMap;

public class RemoveTask implements Runnable {
    private final SharedMap map;
    private final Object key;

    RemoveTask(SharedMap map, Object key) {
        this.map = map;
        this.key = key;
    }

    public void run() {
        map.remove(key);
    }

    public String toString() {
        return "arRemove in " + map + " with " + key;
    }
}

/*
 * Combines StartableBase and Completable and adds a start() method.
 */
package prirono.syncexec2;

public interface Startable extends prirono.StartableBase, Completable {
    void start();
}

/*
 * Completable subtype declaring no members of its own; ShutdownableComponent implements it.
 */
package prirono.syncexec2;

public interface ChildCompletable extends Completable {
}

/*
 * ShutdownNotifier subtype declaring no members of its own.
 */
package prirono.syncexec2;

public interface ShutdownStatusListener extends ShutdownNotifier {

}

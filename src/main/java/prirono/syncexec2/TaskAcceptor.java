/*
 * A ResultCallback that can also be offered a completion reason and reports whether it took it.
 */
package prirono.syncexec2;

public interface TaskAcceptor extends ResultCallback {
    boolean acceptTask(CompletionResult reason);
}

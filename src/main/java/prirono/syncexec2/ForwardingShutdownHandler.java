/*
 * Accepts a reason by removing it from the pending shutdown hooks, if it is a DisposableRunnable.
 */
package prirono.syncexec2;

public class ForwardingShutdownHandler extends ShutdownHandler implements TaskAcceptor {
    public final boolean acceptTask(CompletionResult reason) {
        return reason instanceof DisposableRunnable && super.removeRunnable((DisposableRunnable) reason);
    }
}

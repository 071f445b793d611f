/*
 * Finishes a failed select loop: it completes every connection with one shared error, then
 * finishes the owning selector with that error. It also removes the selector from its own shutdown
 * preventors.
 */
package prirono;

public class CleanupTask implements Runnable {
    final private AbstractConnection[] selectables;
    final private prirono.syncexec2.CompletionResult error;
    final TcpSelectThread owner;

    CleanupTask(TcpSelectThread loop, AbstractConnection[] keys, prirono.syncexec2.CompletionResult completionResult) {
        owner = loop;
        selectables = keys;
        error = completionResult;
    }

    public void run() {
        for (int i = 0; i < selectables.length; i++)
            selectables[i].complete(error);
        TcpSelector.handleError(TcpSelectThread.ownerOf(owner), error);
        // The selector registers itself as a preventor in its constructor, so this removal
        // balances that registration.
        TcpSelector.handleObject(TcpSelectThread.ownerOf(owner), TcpSelectThread.ownerOf(owner));
    }
}

/*
 * Runnable that defers a completion: running it hands the owner, the target result and the
 * callback node, fixed at construction, to SyncListenerBase.complete.
 */
package prirono;

public class AsyncCall implements Runnable
{
    final SyncListenerBase owner;
    private final prirono.syncexec2.CompletionResult target;
    private final ConfigNode callback;

    AsyncCall(SyncListenerBase owner, prirono.syncexec2.CompletionResult target, ConfigNode callback)
    {
        this.owner = owner;
        this.target = target;
        this.callback = callback;
    }

    public void run()
    {
        SyncListenerBase.complete(this.owner, this.target, this.callback);
    }
}

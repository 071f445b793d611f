/*
 * Timer task that waits for its owner to close. Once the owner is closed, the next run sets done
 * before running the delegate, so the delegate never runs twice even if it throws, and then
 * removes itself from the owner's timer.
 */
package prirono;

import prirono.syncexec2.DisposableRunnable;

public class OnceRunnable
    implements
        Runnable
{
    boolean done;
    final AbstractSyncState owner;private final DisposableRunnable delegate;
    OnceRunnable(
        final AbstractSyncState o,
        final DisposableRunnable d)
    {owner = o;

        delegate = d;done = false;
    }

    @Override
    public void run ()
    {
        if (! done)
        {
            if (owner.isClosed ())
            {
                done = true;

                delegate.run();

                owner.timer.remove(this);
            }
        }
    }
}

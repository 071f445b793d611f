package prirono.util;

import prirono.syncexec2.DisposableRunnable;

/**
 * Removes one listener from its {@link ListenerList} when run.
 */
public final class ListenerWrapper implements DisposableRunnable {

    private final ListenerList owner;
    private final DisposableRunnable listener;

    public ListenerWrapper(ListenerList owner, DisposableRunnable listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {
        owner.removeListener(listener);
    }

    @Override
    public String toString() {
        return "unregister of " + listener + " in " + owner;
    }
}
